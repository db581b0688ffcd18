/*
 * Makes an Apache HttpClient that goes to the network directly or through the configured proxy.
 * When the proxy needs authentication, it adds credentials bound to that proxy. The scheme name
 * decides whether the user is sent whole or split into user and domain.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.spi.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientBuilder {
    public CloseableHttpClient build(Proxy proxy) {
        org.apache.http.impl.client.HttpClientBuilder builder = HttpClients.custom();
        // With the proxy disabled, the result is a default client, and host, port and credentials
        // are never read.
        if (!proxy.isEnabled()) {
            return builder.build();
        }
        builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));

        if (proxy.isAuthEnabled()) {
            // The scheme name is compared without regard to case, so ntlm or NTLM both pick NT
            // credentials, with user and domain passed apart and no workstation. Any other scheme,
            // e.g. Basic, sends the whole user string, domain part included, as the proxy test
            // expects.
            Credentials credentials = AuthSchemes.NTLM.equalsIgnoreCase(proxy.getAuthScheme())
                    ? new NTCredentials(proxy.getUserWithoutDomain(), proxy.getPassword(), null, proxy.getDomain())
                    : new UsernamePasswordCredentials(proxy.getUser(), proxy.getPassword());
            // The credentials answer only the configured scheme; a null scheme lets them answer any.
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    new AuthScope(proxy.getHost(), proxy.getPort(), AuthScope.ANY_REALM, proxy.getAuthScheme()),
                    credentials);
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }
        return builder.build();
    }
}
