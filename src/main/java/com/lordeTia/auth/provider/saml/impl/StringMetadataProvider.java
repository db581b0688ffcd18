package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.spi.IdentityProvider;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;

/**
 * Reads the IdP metadata: the configured XML as it is, or the body fetched from the configured URL.
 */
public class StringMetadataProvider {
    private final SamlProperties samlProperties;
    private String xmlMetadata;

    public StringMetadataProvider(SamlProperties samlProperties) {
        this.samlProperties = samlProperties;
    }

    public void run() {
        IdentityProvider identityProvider = samlProperties.getIdentityProvider();
        xmlMetadata = identityProvider.isUrl()
                ? new StringMetadataUrlReader().read(identityProvider, samlProperties.getProxy())
                : identityProvider.getXmlMetadata();
    }

    public String getXmlMetadata() {
        return xmlMetadata;
    }
}
