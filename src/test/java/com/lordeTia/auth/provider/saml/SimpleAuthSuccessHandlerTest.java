/*
 * Tests the login and logout handler builder and the success handler that wraps its callback. One
 * test counts callback calls through a real handler. The other checks the defaults the builder
 * fills in and that it rejects an empty URL. A shared helper sets all four URLs, so each test
 * changes only what it checks.
 */
package com.lordeTia.auth.provider.saml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lordeTia.auth.provider.saml.impl.NoopLoginLogoutCallback;
import com.lordeTia.auth.provider.saml.spi.LoginLogoutHandler;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;

class SimpleAuthSuccessHandlerTest {
  @Test
  void loginSuccessCallsTheHostsCallback() {
    AtomicInteger logins = new AtomicInteger();
    // The callback takes no arguments, so a method reference on the counter fits it; the counter's
    // return value is discarded.
    LoginLogoutHandler handler = urls().setLoginLogoutCallback(logins::incrementAndGet).build();

    // The test passes a null Authentication and expects the callback to have run exactly once.
    new SimpleAuthSuccessHandler(handler.getLoginLogoutCallback())
        .onAuthenticationSuccess(new MockHttpServletRequest(), new MockHttpServletResponse(), null);
    assertThat(logins).hasValue(1);
  }

  @Test
  void builderNeedsEveryUrlAndFillsInDefaults() {
    LoginLogoutHandler handler = urls().build();
    // With no callback set, build() supplies the no-op callback and a session-backed request
    // cache.
    assertThat(handler.getLoginLogoutCallback()).isInstanceOf(NoopLoginLogoutCallback.class);
    assertThat(handler.getRequestCache()).isInstanceOf(HttpSessionRequestCache.class);

    // Even one empty URL fails the build, and the message names the missing field.
    assertThatThrownBy(() -> urls().setLogoutFailureUrl("").build())
        .isInstanceOf(IllegalArgumentException.class)
        .hasMessageContaining("Logout failure URL");
  }

  private static LoginLogoutHandler.Builder urls() {
    return new LoginLogoutHandler.Builder()
        .setLoginSuccessUrl("/home")
        .setLoginFailureUrl("/error")
        .setLogoutSuccessUrl("/bye")
        .setLogoutFailureUrl("/error");
  }
}
