/*
 * Reads and modifies a JKS keystore file at a fixed path, protected by a fixed store password.
 * Every operation loads the whole file into a fresh KeyStore, changes it in memory and, for
 * changes, writes the whole file back, so nothing is cached between calls. The public methods
 * generate a self-signed RSA key pair, import PEM-style certificates (including every key found in
 * IdP metadata under numbered aliases), delete aliases by prefix, and read certificates or private
 * keys back. Failures are wrapped in KeystoreManipulationException, except in
 * importPublicKeysFromXmlMetadata, which only logs them.
 */
package com.lordeTia.auth.provider.saml.impl.keystore;

import com.lordeTia.auth.provider.saml.spi.IdentityProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreUtils {
    public static final String KEYSTORE_TYPE_JKS = KeyStoreType.JKS.name();
    public static final String X509_START = "-----BEGIN CERTIFICATE-----";
    public static final String X509_END = "-----END CERTIFICATE-----";
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Metadata keys are stored under this prefix plus '-' and an index, for example
     * idp-public-key-0 and idp-public-key-1.
     */
    private static final String PUBLIC_KEY_ALIAS_PREFIX = "idp-public-key";
    private final Path keyStorePath;
    /**
     * Protects the store file itself; private-key entries use their own passwords, passed per
     * call.
     */
    private final char[] keyStorePassword;

    public KeyStoreUtils(Path keyStorePath, char[] keyStorePassword) {
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
    }

    public Path keyStorePath() {
        return keyStorePath;
    }

    /**
     * The key text may lack the BEGIN/END marker lines, which are added before parsing;
     * setCertificateEntry overwrites an existing certificate entry with the same alias.
     */
    public void importPublicKey(String alias, String publicKey) {
        try {
            String x509ToImport = convertPublicKeyToX509(publicKey);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(x509ToImport.getBytes(StandardCharsets.UTF_8)));
            importCertificate(alias, cert);
        } catch (Exception e) {
            throw new KeystoreManipulationException("Failed to import public key.", e);
        }
    }

    public boolean containsAlias(String alias) {
        try {
            var keyStore = loadKeystore();
            return containsAlias(keyStore, alias);
        } catch (Exception e) {
            throw new KeystoreManipulationException("Failed to check if a keystore contains alias.", e);
        }
    }

    /**
     * Creates a 2048-bit RSA key pair with a one-certificate chain self-signed through
     * SelfSignature. The key entry is protected by keyPassword, while the file stays under the
     * store password.
     */
    public void generateCertificate(String alias, String subjectDN, int validityInYears, char[] keyPassword) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            X509Certificate certificate = new SelfSignature().selfSign(keyPair, validityInYears, subjectDN);

            KeyStore keyStore = loadKeystore();
            // Any previous entry under the alias is removed first, so the new key entry replaces
            // it.
            if (containsAlias(keyStore, alias)) {
                keyStore.deleteEntry(alias);
            }

            Certificate[] certChain = new Certificate[]{certificate};
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyPassword, certChain);
            storeKeystore(keyStore);
        } catch (Exception e) {
            throw new KeystoreManipulationException("Failed to generate key-pair.", e);
        }
    }

    public void deleteAliasesStartingWith(String aliasPrefix) {
        try {
            KeyStore keyStore = loadKeystore();

            Enumeration<String> aliases = keyStore.aliases();

            // Aliases are collected first and deleted afterwards, so the keystore is not changed
            // while its alias enumeration is still being read.
            List<String> aliasesToDelete = new ArrayList<>();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias != null && alias.startsWith(aliasPrefix)) {
                    aliasesToDelete.add(alias);
                }
            }

            for (String alias : aliasesToDelete) {
                keyStore.deleteEntry(alias);
            }

            // The file is rewritten even when no alias matched.
            storeKeystore(keyStore);

            if (!aliasesToDelete.isEmpty()) {
                logger.info("Deleted aliases from {}: {}", keyStorePath, String.join(", ", aliasesToDelete));
            }
        } catch (Exception e) {
            throw new KeystoreManipulationException("Failed to delete aliases by prefix: " + aliasPrefix, e);
        }
    }

    private void importCertificate(String alias, Certificate certificate) throws KeyStoreException {
        var keyStore = loadKeystore();
        keyStore.setCertificateEntry(alias, certificate);
        storeKeystore(keyStore);
    }

    /**
     * Re-parses the stored certificate's encoding into a new X509Certificate; for an alias with no
     * certificate, getCertificate returns null and getEncoded throws NullPointerException, which
     * this catch does not cover.
     */
    public X509Certificate getX509Certificate(String alias) {
        KeyStore keyStore = loadKeystore();
        try {
            Certificate certificate = keyStore.getCertificate(alias);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        } catch (KeyStoreException | CertificateException e) {
            throw new KeystoreManipulationException("Failed to find a public key. Alias: " + alias, e);
        }
    }

    /**
     * Returns null when the alias holds no key; a key that is not RSA fails the cast with
     * ClassCastException.
     */
    public RSAPrivateKey getPrivateKey(String alias, char[] password) {
        KeyStore keyStore = loadKeystore();
        try {
            return (RSAPrivateKey) keyStore.getKey(alias, password);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new KeystoreManipulationException("Failed to find a private key. Alias: " + alias, e);
        }
    }

    /**
     * All old metadata keys are removed before importing, so the numbered aliases match the
     * current metadata. For example, three keys become -0, -1 and -2, and a former -3 is gone. Any
     * failure is only logged, possibly after some keys were already deleted or imported.
     */
    public void importPublicKeysFromXmlMetadata(String xmlMetaData) {
        try {
            deleteAliasesStartingWith(PUBLIC_KEY_ALIAS_PREFIX);

            List<String> publicKeys = IdentityProvider.getPublicKeys(xmlMetaData);
            for (int i = 0; i < publicKeys.size(); i++) {
                String publicKey = publicKeys.get(i);
                String alias = PUBLIC_KEY_ALIAS_PREFIX + '-' + i;
                importPublicKey(alias, publicKey);
                logger.info("Imported public key to '{}' with alias '{}'", keyStorePath(), alias);
            }
        } catch (Exception e) {
            logger.warn("Failed to import public keys from XML metadata.", e);
        }
    }

    private KeyStore loadKeystore() {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
            // The file must already exist, since nothing here creates it; a missing file fails at
            // this point and is wrapped.
            try (FileInputStream fis = new FileInputStream(keyStorePath.toFile())) {
                ks.load(fis, keyStorePassword);
            }
            return ks;
        } catch (Exception e) {
            throw new KeystoreManipulationException("Failed to load a keystore: " + keyStorePath, e);
        }
    }

    private void storeKeystore(KeyStore keyStore) {
        try {
            try (FileOutputStream fos = new FileOutputStream(keyStorePath.toFile())) {
                keyStore.store(fos, keyStorePassword);
            }
        } catch (Exception e) {
            throw new KeystoreManipulationException("Failed to store keystore: " + keyStorePath, e);
        }
    }

    /**
     * Compares each alias the keystore reports against the given one with Objects.equals,
     * returning at the first match.
     */
    private boolean containsAlias(KeyStore keyStore, String alias) throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String currentAlias = aliases.nextElement();
            if (Objects.equals(currentAlias, alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds only the missing marker lines. For example, ABC becomes the BEGIN line, a newline, ABC,
     * a newline and the END line, while text that already starts and ends with both markers is
     * returned unchanged.
     */
    private String convertPublicKeyToX509(String publicKey) {
        String x509ToImport = "";
        if (!publicKey.startsWith(X509_START)) {
            x509ToImport = X509_START + '\n';
        }
        x509ToImport += publicKey;
        if (!publicKey.endsWith(X509_END)) {
            x509ToImport += "\n" + X509_END;
        }
        return x509ToImport;
    }
}
