/*
 * Bundles the three strings needed to sign: a method name, a signature method URI and a digest
 * URI. Fixed RSA presets and a custom variant come from static factories, and get picks one of
 * them from an AlgorithmName. Every factory call returns a new instance whose fields are final.
 */
package com.lordeTia.auth.provider.saml.spi;

import com.lordeTia.auth.provider.saml.SamlAuthProviderException;

import org.springframework.util.Assert;

public class SignatureAlgorithm
{
    private final String signatureMethodName;
    private final String signatureMethodUri;
    private final String signatureReferenceDigestUri;

    private SignatureAlgorithm(String signatureMethodName, String signatureMethodUri,
                               String signatureReferenceDigestUri)
    {
        // All three parts are required. Spring's Assert.notNull throws IllegalArgumentException
        // with these messages, so a custom choice with a missing name or URI fails here.
        Assert.notNull(signatureMethodName, "signatureMethodName must not be null");
        Assert.notNull(signatureMethodUri, "signatureMethodUri must not be null");
        Assert.notNull(signatureReferenceDigestUri, "signatureReferenceDigestUri must not be null");


        this.signatureMethodName = signatureMethodName;
        this.signatureMethodUri = signatureMethodUri;
        this.signatureReferenceDigestUri = signatureReferenceDigestUri;
    }

    public static SignatureAlgorithm getSha1()
    {
        return new SignatureAlgorithm("RSA", "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
                "http://www.w3.org/2000/09/xmldsig#sha1");
    }

    public static SignatureAlgorithm getSha256()
    {
        return new SignatureAlgorithm("RSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                "http://www.w3.org/2001/04/xmlenc#sha256");
    }

    public static SignatureAlgorithm getSha512()
    {
        return new SignatureAlgorithm("RSA", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
                "http://www.w3.org/2001/04/xmlenc#sha512");
    }

    /**
     * Same as get with CUSTOM, and subject to the same null checks.
     */
    public static SignatureAlgorithm getCustom(String signatureMethodName, String signatureMethodUri,
                                               String signatureReferenceDigestUri)
    {
        return new SignatureAlgorithm(signatureMethodName, signatureMethodUri, signatureReferenceDigestUri);
    }

    /**
     * Only CUSTOM uses the three string arguments; for the presets they are ignored and may be
     * null. A null algorithmName makes the switch throw NullPointerException, since switching on a
     * null enum value throws.
     */
    public static SignatureAlgorithm get(AlgorithmName algorithmName, String signatureMethodName,
                                         String signatureMethodUri, String signatureReferenceDigestUri)
    {
        SignatureAlgorithm algorithm;
        switch(algorithmName)
        {
            case SHA1:
                algorithm = getSha1();
                break;
            case SHA256:
                algorithm = getSha256();
                break;
            case SHA512:
                algorithm = getSha512();
                break;
            case CUSTOM:
                algorithm =
                        new SignatureAlgorithm(signatureMethodName, signatureMethodUri, signatureReferenceDigestUri);
                break;
            // Reached only by a constant not handled above, which is reported by name in a
            // SamlAuthProviderException.
            default:
                throw new SamlAuthProviderException("Unknown signature algorithm: " + algorithmName);
        }
        return algorithm;
    }


    public String getSignatureMethodName()
    {
        return signatureMethodName;
    }

    public String getSignatureMethodUri()
    {
        return signatureMethodUri;
    }

    public String getSignatureReferenceDigestUri()
    {
        return signatureReferenceDigestUri;
    }


    public enum AlgorithmName {SHA1, SHA256, SHA512, CUSTOM}
}
