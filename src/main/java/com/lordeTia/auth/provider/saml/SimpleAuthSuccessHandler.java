/*
 * Runs a login/logout callback after Spring Security reports a successful authentication. The
 * handler writes nothing to the response and does not redirect, so whatever the callback does is
 * the only effect of a successful login here.
 */
package com.lordeTia.auth.provider.saml;

import com.lordeTia.auth.provider.saml.spi.LoginLogoutCallback;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

public class SimpleAuthSuccessHandler implements AuthenticationSuccessHandler {
  private final LoginLogoutCallback loginLogoutCallback;

  public SimpleAuthSuccessHandler(LoginLogoutCallback loginLogoutCallback) {
    this.loginLogoutCallback = loginLogoutCallback;
  }

  @Override
  public void onAuthenticationSuccess(
      HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
    // The request, response and authentication are all ignored, and the callback is called with no
    // arguments.
    loginLogoutCallback.afterLoginSuccess();
  }
}
