/*
 * Unchecked exception for library failures, carrying a message and optionally the underlying
 * cause.
 */
package com.lordeTia.auth.provider.saml;

public class SamlAuthProviderException extends RuntimeException {
  public SamlAuthProviderException(String message) {
    super(message);
  }

  public SamlAuthProviderException(String message, Throwable cause) {
    super(message, cause);
  }
}
