/*
 * Runs KeyStoreUtils against a real JKS file in a temporary folder. It generates a self-signed key
 * entry and checks the certificate and its private key. It then imports IdP certificates from
 * metadata twice to show that a re-import replaces the earlier set, and deletes entries by alias
 * prefix.
 */
package com.lordeTia.auth.provider.saml.impl.keystore;

import static org.assertj.core.api.Assertions.assertThat;

import com.lordeTia.auth.provider.saml.TestSamlProperties;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreUtilsTest {
    private static final char[] STORE_PASSWORD = "store".toCharArray();
    private static final char[] KEY_PASSWORD = "key".toCharArray();

    @Test
    void generatesKeysAndImportsIdpCertificates(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("sp.jks");
        // An empty JKS file is written first, because KeyStoreUtils opens an existing store with
        // this password.
        KeyStore empty = KeyStore.getInstance("JKS");
        empty.load(null, STORE_PASSWORD);
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            empty.store(out, STORE_PASSWORD);
        }
        KeyStoreUtils utils = new KeyStoreUtils(file, STORE_PASSWORD);

        // Creates alias sp with a two-year certificate, and its key protected by its own password.
        utils.generateCertificate("sp", "CN=sp,O=Test", 2, KEY_PASSWORD);
        var certificate = utils.getX509Certificate("sp");
        certificate.checkValidity();
        // Verifying with the certificate's own public key shows it is self-signed.
        certificate.verify(certificate.getPublicKey());
        assertThat(certificate.getSubjectX500Principal().getName()).isEqualTo("CN=sp,O=Test");
        // Equal RSA moduli show the stored private key belongs to the certificate's public key.
        assertThat(utils.getPrivateKey("sp", KEY_PASSWORD).getModulus())
                .isEqualTo(((java.security.interfaces.RSAPublicKey) certificate.getPublicKey()).getModulus());

        // Two certificates in the metadata become aliases numbered from 0, in document order.
        utils.importPublicKeysFromXmlMetadata(TestSamlProperties.metadata("https://idp", 2));
        assertThat(utils.containsAlias("idp-public-key-0")).isTrue();
        assertThat(utils.containsAlias("idp-public-key-1")).isTrue();

        // Importing one certificate removes the alias numbered 1 left by the earlier import.
        utils.importPublicKeysFromXmlMetadata(TestSamlProperties.metadata("https://idp", 1));
        assertThat(utils.containsAlias("idp-public-key-0")).isTrue();
        assertThat(utils.containsAlias("idp-public-key-1")).isFalse();

        // Prefix deletion removes the IdP entries and keeps the sp key entry.
        utils.deleteAliasesStartingWith("idp-");
        assertThat(utils.containsAlias("idp-public-key-0")).isFalse();
        assertThat(utils.containsAlias("sp")).isTrue();
    }
}
