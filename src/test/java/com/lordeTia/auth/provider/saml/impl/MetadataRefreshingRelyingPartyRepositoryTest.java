/*
 * Exercises the metadata-backed repository against a JDK HttpServer on an ephemeral local port. It
 * covers inline XML, fetching and refreshing from a URL, stopping refresh, failure on an HTTP
 * error, and fetching through an authenticating proxy. The server's handler runs on its own thread
 * and reads the body and status that the test thread changes. Each test calls cleanupTimer() to
 * stop background refreshing.
 */
package com.lordeTia.auth.provider.saml.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lordeTia.auth.provider.saml.SamlAuthProviderException;
import com.lordeTia.auth.provider.saml.TestSamlProperties;
import com.lordeTia.auth.provider.saml.spi.IdentityProvider;
import com.lordeTia.auth.provider.saml.spi.Proxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;

class MetadataRefreshingRelyingPartyRepositoryTest {
    /**
     * The same conversion the example application uses: UTF-8 bytes of the XML, registered under
     * "idp".
     */
    private static final Function<String, RelyingPartyRegistration> REGISTRATION = xml -> RelyingPartyRegistrations
            .fromMetadata(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).registrationId("idp").build();

    /**
     * Counts every request the server gets, proxy challenges included.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Records only requests that passed the proxy check.
     */
    private final List<String> requestUris = new ArrayList<>();
    /**
     * Volatile, because the server thread reads these while the test thread changes them between
     * fetches.
     */
    private volatile String body;
    private volatile int status = 200;
    /**
     * Stays null in the inline test, hence the null check before stopping.
     */
    private HttpServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            // A zero delay stops the server at once.
            server.stop(0);
        }
    }

    @Test
    void inlineMetadataGivesOneRegistration() throws Exception {
        // No role attributes are needed, since only registrations are checked.
        var repository = new MetadataRefreshingRelyingPartyRepository(new TestSamlProperties(
                IdentityProvider.getXmlIdentityProvider(TestSamlProperties.metadata("https://idp/one", 1)),
                Proxy.getDisabled(), null), REGISTRATION);

        assertThat(repository.findByRegistrationId("idp").getAssertingPartyMetadata().getEntityId())
                .isEqualTo("https://idp/one");
        // A lookup under an unknown id returns null rather than throwing.
        assertThat(repository.findByRegistrationId("other")).isNull();
        // Iterating the repository yields exactly the one registration.
        assertThat(repository).extracting(RelyingPartyRegistration::getRegistrationId).containsExactly("idp");
        repository.cleanupTimer();
    }

    @Test
    void urlMetadataIsFetchedAndRefreshedUntilCleanup() throws Exception {
        body = TestSamlProperties.metadata("https://idp/one", 1);
        server = serve(exchange -> answer(exchange, status, body));
        IdentityProvider identityProvider = IdentityProvider.getUrlIdentityProvider(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/metadata", 100);
        var repository = new MetadataRefreshingRelyingPartyRepository(
                new TestSamlProperties(identityProvider, Proxy.getDisabled(), null), REGISTRATION);
        assertThat(repository.findByRegistrationId("idp").getAssertingPartyMetadata().getEntityId())
                .isEqualTo("https://idp/one");

        // Swapping the served body changes what the next refresh parses.
        body = TestSamlProperties.metadata("https://idp/two", 1);
        // Polls up to 50 times at 100 ms, about five seconds, until the new entity id appears.
        for (int i = 0; i < 50 && repository.findByRegistrationId("idp").getAssertingPartyMetadata().getEntityId()
                .equals("https://idp/one"); i++) {
            Thread.sleep(100);
        }
        assertThat(repository.findByRegistrationId("idp").getAssertingPartyMetadata().getEntityId())
                .isEqualTo("https://idp/two");

        repository.cleanupTimer();
        // The first wait lets any fetch already started finish before the count is taken.
        Thread.sleep(200);
        int fetches = requests.get();
        // 400 ms covers four refresh intervals, so an unchanged count shows refreshing has
        // stopped.
        Thread.sleep(400);
        assertThat(requests.get()).isEqualTo(fetches);

        status = 500;
        // With the server answering 500, the constructor itself fails, and the message carries the
        // status.
        assertThatThrownBy(() -> new MetadataRefreshingRelyingPartyRepository(
                new TestSamlProperties(identityProvider, Proxy.getDisabled(), null), REGISTRATION))
                .isInstanceOf(SamlAuthProviderException.class).hasMessageContaining("500");
    }

    @Test
    void urlMetadataIsFetchedThroughAnAuthenticatingProxy() throws Exception {
        body = TestSamlProperties.metadata("https://idp/proxied", 1);
        // Basic credentials hold the whole user string, domain part included, joined to the
        // password with a colon and base64-encoded.
        String expected = "Basic " + Base64.getEncoder().encodeToString("CORP\\jdoe:secret".getBytes(StandardCharsets.UTF_8));
        // The server plays the proxy: without the expected header it answers 407 with a Basic
        // challenge, and the client then retries with credentials.
        server = serve(exchange -> {
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                answer(exchange, 407, "");
                return;
            }
            // A proxied request carries the absolute target URI, which is what gets recorded.
            requestUris.add(exchange.getRequestURI().toString());
            answer(exchange, 200, body);
        });
        Proxy proxy = Proxy.getAuthenticatedProxy("127.0.0.1", server.getAddress().getPort(), "Basic", "CORP\\jdoe", "secret");

        var repository = new MetadataRefreshingRelyingPartyRepository(new TestSamlProperties(
                IdentityProvider.getUrlIdentityProvider("http://idp.invalid/metadata", 60000), proxy, null), REGISTRATION);
        repository.cleanupTimer();

        assertThat(repository.findByRegistrationId("idp").getAssertingPartyMetadata().getEntityId())
                .isEqualTo("https://idp/proxied");
        // Exactly one request got through, so the metadata was fetched once.
        assertThat(requestUris).containsExactly("http://idp.invalid/metadata");
        // The proxy splits the backslash-separated user into domain and user name.
        assertThat(proxy.getDomain()).isEqualTo("CORP");
        assertThat(proxy.getUserWithoutDomain()).isEqualTo("jdoe");
    }

    private HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the default.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every handler is wrapped, so the counter sees each request, whatever the handler
        // answers.
        httpServer.createContext("/", exchange -> {
            requests.incrementAndGet();
            handler.handle(exchange);
        });
        httpServer.start();
        return httpServer;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // For this server -1 means no body, while 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
