/*
 * Builds the certificate with Bouncy Castle and returns it as a JDK X509Certificate whose issuer
 * and subject are one name.
 */
package com.lordeTia.auth.provider.saml.impl.keystore;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Issues an X.509 certificate for a key pair, signed with the pair's own private key.
 */
public class SelfSignature {
    public X509Certificate selfSign(KeyPair keyPair, int validityInYears, String subjectDN)
            throws OperatorCreationException, CertificateException {
        // The start of validity is the current instant in UTC; the same instant, as epoch
        // milliseconds, also becomes the serial number.
        ZonedDateTime notBefore = ZonedDateTime.now(ZoneOffset.UTC);
        // A malformed distinguished name makes X500Principal throw IllegalArgumentException before
        // any key is used.
        X500Principal name = new X500Principal(subjectDN);

        // Validity ends validityInYears calendar years after the start, e.g. 2 gives two years
        // from now.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(notBefore.toInstant().toEpochMilli()), Date.from(notBefore.toInstant()),
                Date.from(notBefore.plusYears(validityInYears).toInstant()), name, keyPair.getPublic());
        // SHA256withRSA needs the pair's private key to be RSA; the signed holder is then
        // converted into a JDK certificate.
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }
}
