/*
 * Checks that a named preset fills both XML signature URIs by itself, ignoring the three extra
 * arguments, and that the custom choice rejects a missing part.
 */
package com.lordeTia.auth.provider.saml.spi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class SignatureAlgorithmTest
{
    @Test
    void presetIgnoresPartsAndCustomNeedsThemAll()
    {
        // SHA256 with all extra parts null still yields the SHA-256 signature method and digest
        // URIs.
        SignatureAlgorithm sha256 = SignatureAlgorithm.get(SignatureAlgorithm.AlgorithmName.SHA256, null, null, null);
        assertThat(sha256.getSignatureMethodUri()).isEqualTo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        assertThat(sha256.getSignatureReferenceDigestUri()).isEqualTo("http://www.w3.org/2001/04/xmlenc#sha256");

        // CUSTOM with its last part null must fail with IllegalArgumentException.
        assertThatThrownBy(() -> SignatureAlgorithm.get(SignatureAlgorithm.AlgorithmName.CUSTOM, "RSA", "uri", null))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
