/*
 * Holds the redirect targets for login and logout success and failure, plus the request cache and
 * callback used around those events, as an object built only through the nested Builder. Callers
 * set values on a Builder and then call build, which checks the four URLs and fills in defaults
 * for the cache and callback. After that, the getters only read the result.
 */
package com.lordeTia.auth.provider.saml.spi;

import com.lordeTia.auth.provider.saml.impl.NoopLoginLogoutCallback;

import java.util.Objects;

import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.util.Assert;

/**
 * The constructor is private, so an instance comes only from Builder.build, and every field is
 * assigned once there.
 */
public class LoginLogoutHandler
{
    private String loginFailureUrl;
    private String loginSuccessUrl;
    private String logoutFailureUrl;
    private String logoutSuccessUrl;
    private LoginLogoutCallback loginLogoutCallback;
    private RequestCache requestCache;

    private LoginLogoutHandler()
    {
    }

    public String getLoginSuccessUrl()
    {
        return loginSuccessUrl;
    }

    public String getLoginFailureUrl()
    {
        return loginFailureUrl;
    }

    public String getLogoutFailureUrl()
    {
        return logoutFailureUrl;
    }

    public String getLogoutSuccessUrl()
    {
        return logoutSuccessUrl;
    }

    public RequestCache getRequestCache()
    {
        return requestCache;
    }

    public LoginLogoutCallback getLoginLogoutCallback()
    {
        return loginLogoutCallback;
    }

    /**
     * Setters store values without checks and return the builder for chaining. Any setter may be
     * skipped or called again, and the last value set is the one build uses.
     */
    public static class Builder
    {
        private String loginFailureUrl;
        private String loginSuccessUrl;
        private String logoutFailureUrl;
        private String logoutSuccessUrl;
        private LoginLogoutCallback loginLogoutCallback;
        private RequestCache requestCache;

        public Builder setLoginFailureUrl(String loginFailureUrl)
        {
            this.loginFailureUrl = loginFailureUrl;
            return this;
        }

        public Builder setLoginSuccessUrl(String loginSuccessUrl)
        {
            this.loginSuccessUrl = loginSuccessUrl;
            return this;
        }

        public Builder setLogoutFailureUrl(String logoutFailureUrl)
        {
            this.logoutFailureUrl = logoutFailureUrl;
            return this;
        }

        public Builder setLogoutSuccessUrl(String logoutSuccessUrl)
        {
            this.logoutSuccessUrl = logoutSuccessUrl;
            return this;
        }

        public Builder setLoginLogoutCallback(LoginLogoutCallback loginLogoutCallback)
        {
            this.loginLogoutCallback = loginLogoutCallback;
            return this;
        }

        public Builder setRequestCache(RequestCache requestCache)
        {
            this.requestCache = requestCache;
            return this;
        }

        public LoginLogoutHandler build()
        {
            // The handler is created before the checks, but if any assertion throws, it is dropped
            // and never returned.
            LoginLogoutHandler handler = new LoginLogoutHandler();
            // Each URL must be non-null and non-empty. Assert.hasLength throws
            // IllegalArgumentException with the given message otherwise, so a missing URL makes
            // build fail.
            Assert.hasLength(this.loginSuccessUrl, "Login success URL must be defined.");
            Assert.hasLength(this.loginFailureUrl, "Login failure URL must be defined.");
            Assert.hasLength(this.logoutSuccessUrl, "Logout success URL must be defined.");
            Assert.hasLength(this.logoutFailureUrl, "Logout failure URL must be defined.");

            handler.loginSuccessUrl = this.loginSuccessUrl;
            handler.loginFailureUrl = this.loginFailureUrl;
            handler.logoutSuccessUrl = this.logoutSuccessUrl;
            handler.logoutFailureUrl = this.logoutFailureUrl;
            // An unset cache or callback is replaced with a new HttpSessionRequestCache or a new
            // NoopLoginLogoutCallback, so neither getter returns null. Each supplier runs only
            // when its builder field is null.
            handler.requestCache = Objects.requireNonNullElseGet(this.requestCache, HttpSessionRequestCache::new);
            handler.loginLogoutCallback =
                    Objects.requireNonNullElseGet(this.loginLogoutCallback, NoopLoginLogoutCallback::new);
            return handler;
        }
    }
}
