/*
 * Declares the SAML configuration a provider reads as one interface of getters, each returning a
 * separate settings object, and nests two of those value types. RoleAttributes decides which
 * assertion attribute names are read as roles, falling back to a fixed candidate list.
 * WebSSOProfileOptions holds response timing and forced-authentication settings, with defaults for
 * anything not given.
 */
package com.lordeTia.auth.provider.saml.spi;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public interface SamlProperties
{
    IdentityProvider getIdentityProvider();

    IdentityProviderMetadata identityProviderMetaData();

    RelyingPartyMetadata relyingPartyMetaData();

    KeystoreProperties getKeystore();

    SamlUrls getSamlUrls();

    RoleAttributes getRoleAttributes();

    LoginLogoutHandler getLoginLogoutHandler();

    Logging getLogging();

    WebSSOProfileOptions getWebSSOProfileOptions();

    Proxy getProxy();

    SignatureAlgorithm getSignatureAlgorithm();

    class RoleAttributes
    {
        /**
         * Unmodifiable and insertion-ordered, so callers iterating it see the candidates in this
         * order and cannot change the shared default.
         */
        private static final Set<String> CANDIDATES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups",
                "http://schemas.microsoft.com/ws/2008/06/identity/claims/role", "Groups", "groups", "Role", "role")));
        private final Set<String> attributeNames;
        private final boolean loadFromIdp;

        private RoleAttributes(Set<String> attributeNames, boolean loadFromIdp)
        {
            this.attributeNames = attributeNames;
            this.loadFromIdp = loadFromIdp;
        }

        public static RoleAttributes create(String attributeName, boolean loadFromIdp)
        {
            return new RoleAttributes(prepareAttributeNames(attributeName), loadFromIdp);
        }

        /**
         * Null or empty input yields the shared CANDIDATES set, and any other name yields an
         * immutable one-element set. Either way the result is never empty and cannot be modified.
         */
        public static Set<String> prepareAttributeNames(String attributeName)
        {
            if(attributeName == null || attributeName.isEmpty())
            {
                return CANDIDATES; //return default list of candidates
            }
            else
            {
                return Collections.singleton(attributeName); //return single element
            }
        }

        public Set<String> getAttributeNames()
        {
            return attributeNames;
        }

        public boolean isLoadFromIdp()
        {
            return loadFromIdp;
        }
    }

    class WebSSOProfileOptions
    {
        private static final int DEFAULT_RESPONSE_SKEW = 300;
        private static final int DEFAULT_RESPONSE_MAX_ASSERTION_TIME = 3000;
        private static final boolean DEFAULT_FORCE_AUTHN = false;
        private final int responseSkew;
        private final boolean forceAuthn;
        private final int maxAssertionTime;

        /**
         * Same as passing three nulls to the other constructor.
         */
        public WebSSOProfileOptions()
        {
            this(DEFAULT_RESPONSE_SKEW, DEFAULT_RESPONSE_MAX_ASSERTION_TIME, DEFAULT_FORCE_AUTHN);
        }

        /**
         * Each null argument falls back to its default, so new WebSSOProfileOptions(null, 600,
         * null) gives skew 300, max assertion time 600 and forceAuthn false. Non-null values are
         * unboxed as given, without range checks.
         */
        public WebSSOProfileOptions(Integer responseSkew, Integer maxAssertionTime, Boolean forceAuthn)
        {
            this.responseSkew = responseSkew == null ? DEFAULT_RESPONSE_SKEW : responseSkew;
            this.maxAssertionTime =
                    maxAssertionTime == null ? DEFAULT_RESPONSE_MAX_ASSERTION_TIME : maxAssertionTime;
            this.forceAuthn = forceAuthn == null ? DEFAULT_FORCE_AUTHN : forceAuthn;
        }

        public int getResponseSkew()
        {
            return responseSkew;
        }

        public int getMaxAssertionTime()
        {
            return maxAssertionTime;
        }

        public boolean isForceAuthn()
        {
            return forceAuthn;
        }
    }
}
