/*
 * Unchecked exception carrying a keystore failure's message and underlying cause.
 */
package com.lordeTia.auth.provider.saml.impl.keystore;

public class KeystoreManipulationException extends RuntimeException {
    public KeystoreManipulationException(String message, Throwable cause) {
        super(message, cause);
    }
}
