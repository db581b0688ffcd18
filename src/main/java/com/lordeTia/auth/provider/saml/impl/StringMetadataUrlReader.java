/*
 * Downloads identity-provider metadata over HTTP when the configured metadata value is a URL and
 * returns the response body as UTF-8 text. Each call builds its own client from HttpClientBuilder
 * with the given proxy. Non-2xx statuses and I/O errors are reported as SamlAuthProviderException.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.SamlAuthProviderException;
import com.lordeTia.auth.provider.saml.spi.IdentityProvider;
import com.lordeTia.auth.provider.saml.spi.Proxy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringMetadataUrlReader {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public String read(IdentityProvider identityProvider, Proxy proxy) throws SamlAuthProviderException {
        // For a URL provider this field holds the URL rather than XML; the same variable is reused
        // for the downloaded body below.
        String xmlMetadata = identityProvider.getXmlMetadata();
        if (!identityProvider.isUrl()) {
            throw new SamlAuthProviderException("Identity provider is not URL.");
        }
        logger.info("SAML2: getting a fresh IdP metadata from: {}", xmlMetadata);

        CloseableHttpClient httpClient = new HttpClientBuilder().build(proxy);

        // Create an HttpGet request
        HttpGet httpGet = new HttpGet(xmlMetadata);

        // Both the client and the response are closed when the block exits, including when the
        // status check throws, so no connection outlives the call.
        try (httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 through 299 pass; for example, 304 or 404 both end in an exception carrying
            // the code.
            if (statusCode < 200 || statusCode >= 300) {
                throw new SamlAuthProviderException("Failed to retrieve metadata. Status code: " + statusCode);
            }

            // The body is decoded as UTF-8 whatever charset the response declares.
            xmlMetadata = new String(response.getEntity().getContent().readAllBytes(), StandardCharsets.UTF_8);
            logger.info("SAML2: Got a fresh IdP metadata.");
            logger.trace("SAML2: Got a fresh IdP metadata: {}", xmlMetadata);
            return xmlMetadata;

        } catch (IOException e) {
            throw new SamlAuthProviderException("Failed to retrieve metadata.", e);
        }
    }
}
