/*
 * Keystore formats known to the keystore code; JKS is the only one.
 */
package com.lordeTia.auth.provider.saml.impl.keystore;

public enum KeyStoreType {
    JKS
}
