/*
 * Hook run after a SAML login succeeds; the example logs, and the default does nothing.
 */
package com.lordeTia.auth.provider.saml.spi;

public interface LoginLogoutCallback
{
    void afterLoginSuccess();
}
