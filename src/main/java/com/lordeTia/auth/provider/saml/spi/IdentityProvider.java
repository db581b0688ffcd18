/*
 * Holds one IdP configuration, fixed at creation by one of two factories, plus a static parser
 * that pulls the signing certificates out of metadata XML. StringMetadataProvider reads isUrl() to
 * choose between fetching the URL and using the stored text directly. Instances are immutable once
 * built.
 */
package com.lordeTia.auth.provider.saml.spi;

import com.lordeTia.auth.provider.saml.SamlAuthProviderException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The IdP metadata as configured: either the XML itself or the URL it is fetched from, in which
 * case getXmlMetadata() gives the URL.
 */
public class IdentityProvider
{
    /**
     * XML digital signature namespace; certificate elements must be in it to be found.
     */
    private static final String XML_DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    private final String xmlMetadata;
    /**
     * True when the xmlMetadata field holds a URL rather than XML.
     */
    private final boolean url;
    /**
     * Zero for inline XML.
     */
    private final long refreshIntervalInMillis;

    private IdentityProvider(String xmlMetadata, boolean url, long refreshIntervalInMillis)
    {
        this.xmlMetadata = xmlMetadata;
        this.url = url;
        this.refreshIntervalInMillis = refreshIntervalInMillis;
    }

    public static IdentityProvider getXmlIdentityProvider(String xmlMetadata)
    {
        return new IdentityProvider(xmlMetadata, false, 0);
    }

    public static IdentityProvider getUrlIdentityProvider(String url, long refreshIntervalInMillis)
    {
        return new IdentityProvider(url, true, refreshIntervalInMillis);
    }

    /**
     * The base64 body of every ds:X509Certificate in the metadata, in document order.
     */
    public static List<String> getPublicKeys(String xmlMetadata)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // getElementsByTagNameNS only matches with namespace awareness on; without it no
            // certificate is found and the list comes back empty.
            factory.setNamespaceAware(true);
            NodeList certificates = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xmlMetadata)))
                    .getElementsByTagNameNS(XML_DSIG_NS, "X509Certificate");
            List<String> publicKeys = new ArrayList<>();
            // Metadata with no certificates gives an empty list, not an error.
            for(int i = 0; i < certificates.getLength(); i++)
            {
                // Trimming drops the whitespace around the base64 text, such as the newline that
                // the test metadata puts on each side.
                publicKeys.add(certificates.item(i).getTextContent().trim());
            }
            return publicKeys;
        }
        catch(Exception e)
        {
            // Any parse or setup failure, malformed or null input included, becomes the library's
            // unchecked exception with the cause kept.
            throw new SamlAuthProviderException("Failed to read public keys from XML metadata.", e);
        }
    }

    public String getXmlMetadata()
    {
        return xmlMetadata;
    }

    public boolean isUrl()
    {
        return url;
    }

    public long getRefreshIntervalInMillis()
    {
        return refreshIntervalInMillis;
    }
}
