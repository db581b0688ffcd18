/*
 * Boots a Spring application that signs users in through SAML. Seven properties under the saml
 * prefix feed props(), which bundles the IdP metadata URL and refresh interval, the role
 * attribute, the four login and logout URLs and a logging callback into one SamlProperties bean.
 * relyingPartyRegistrationRepository() hands that bean to the library's repository, together with
 * a function that turns metadata XML into a registration. securityFilterChain() demands login for
 * every request and runs the same callback after a successful SAML login. Only the impl package is
 * scanned; the bean methods here still register because this class is itself the configuration
 * class passed to run().
 */
package com.lordeTia.auth.provider.saml.example;

import com.lordeTia.auth.provider.saml.SimpleAuthSuccessHandler;
import com.lordeTia.auth.provider.saml.impl.MetadataRefreshingRelyingPartyRepository;
import com.lordeTia.auth.provider.saml.spi.IdentityProvider;
import com.lordeTia.auth.provider.saml.spi.IdentityProviderMetadata;
import com.lordeTia.auth.provider.saml.spi.KeystoreProperties;
import com.lordeTia.auth.provider.saml.spi.LoginLogoutHandler;
import com.lordeTia.auth.provider.saml.spi.Logging;
import com.lordeTia.auth.provider.saml.spi.Proxy;
import com.lordeTia.auth.provider.saml.spi.RelyingPartyMetadata;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.auth.provider.saml.spi.SamlUrls;
import com.lordeTia.auth.provider.saml.spi.SignatureAlgorithm;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.security.web.SecurityFilterChain;

/**
 * The host's part: hands in SamlProperties as the bean "props" and wires the library into SAML login.
 */
@SpringBootApplication(scanBasePackages = "com.lordeTia.auth.provider.saml.impl")
public class SamlExampleApplication {
    private static final Logger logger = LoggerFactory.getLogger(SamlExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(SamlExampleApplication.class, args);
    }

    /**
     * No placeholder has a default, so a missing property stops startup with an unresolvable
     * placeholder error; the refresh interval is read in milliseconds.
     */
    @Bean
    public SamlProperties props(@Value("${saml.idp.metadata-url}") String metadataUrl,
                                @Value("${saml.idp.refresh-interval-millis}") long refreshIntervalInMillis,
                                @Value("${saml.role-attribute}") String roleAttribute,
                                @Value("${saml.login-success-url}") String loginSuccessUrl,
                                @Value("${saml.login-failure-url}") String loginFailureUrl,
                                @Value("${saml.logout-success-url}") String logoutSuccessUrl,
                                @Value("${saml.logout-failure-url}") String logoutFailureUrl) {
        // URL mode: the stored text is the metadata URL, and the repository fetches it at startup
        // and again on this interval, e.g. 60000 for once a minute.
        IdentityProvider identityProvider = IdentityProvider.getUrlIdentityProvider(metadataUrl, refreshIntervalInMillis);
        // The user details test shows that with the flag false the role list comes back empty, so
        // true is needed for roles to be read from this attribute.
        SamlProperties.RoleAttributes roleAttributes = SamlProperties.RoleAttributes.create(roleAttribute, true);
        // The builder needs all four URLs; the handler test shows an empty one fails build() with
        // IllegalArgumentException.
        LoginLogoutHandler loginLogoutHandler = new LoginLogoutHandler.Builder()
                .setLoginSuccessUrl(loginSuccessUrl)
                .setLoginFailureUrl(loginFailureUrl)
                .setLogoutSuccessUrl(logoutSuccessUrl)
                .setLogoutFailureUrl(logoutFailureUrl)
                .setLoginLogoutCallback(() -> logger.info("SAML login succeeded."))
                .build();
        // The anonymous class closes over the three objects built above, so each call returns the
        // same instances; the members returning null are left unset here.
        return new SamlProperties() {
            @Override
            public IdentityProvider getIdentityProvider() {
                return identityProvider;
            }

            @Override
            public IdentityProviderMetadata identityProviderMetaData() {
                return null;
            }

            @Override
            public RelyingPartyMetadata relyingPartyMetaData() {
                return null;
            }

            @Override
            public KeystoreProperties getKeystore() {
                return null;
            }

            @Override
            public SamlUrls getSamlUrls() {
                return null;
            }

            @Override
            public RoleAttributes getRoleAttributes() {
                return roleAttributes;
            }

            @Override
            public LoginLogoutHandler getLoginLogoutHandler() {
                return loginLogoutHandler;
            }

            @Override
            public Logging getLogging() {
                return null;
            }

            @Override
            public WebSSOProfileOptions getWebSSOProfileOptions() {
                // A new options object on every call, unlike the shared values above.
                return new WebSSOProfileOptions();
            }

            @Override
            public Proxy getProxy() {
                // With the proxy disabled, HttpClientBuilder returns a plain client and reads no
                // host, port or credentials.
                return Proxy.getDisabled();
            }

            @Override
            public SignatureAlgorithm getSignatureAlgorithm() {
                // SHA-256 preset for XML signatures.
                return SignatureAlgorithm.getSha256();
            }
        };
    }

    @Bean
    public MetadataRefreshingRelyingPartyRepository relyingPartyRegistrationRepository(SamlProperties props) {
        // Spring injects the props bean. The function reads metadata as UTF-8 bytes and fixes the
        // registration id to "idp", so a lookup under any other id finds nothing.
        return new MetadataRefreshingRelyingPartyRepository(props, xml -> RelyingPartyRegistrations
                .fromMetadata(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .registrationId("idp")
                .build());
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, SamlProperties props) throws Exception {
        // Every request needs an authenticated user, and SAML login is the configured way in; its
        // success handler runs the callback held by props.
        http.authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
                .saml2Login(saml2 -> saml2.successHandler(
                        new SimpleAuthSuccessHandler(props.getLoginLogoutHandler().getLoginLogoutCallback())));
        return http.build();
    }
}
