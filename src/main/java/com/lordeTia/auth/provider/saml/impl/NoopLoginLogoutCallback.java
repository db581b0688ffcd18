/*
 * Does nothing after login; the handler builder falls back to it when no callback is set.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.spi.LoginLogoutCallback;

public class NoopLoginLogoutCallback implements LoginLogoutCallback {
    @Override
    public void afterLoginSuccess() {
    }
}
