/*
 * Gives tests a SamlProperties that returns only the identity provider, proxy and role attributes
 * passed in, and null for everything else. Its static metadata() builds IdP metadata XML around
 * freshly generated self-signed certificates. The repository and keystore tests parse that XML
 * with the same namespace and element names as getPublicKeys.
 */
package com.lordeTia.auth.provider.saml;

import com.lordeTia.auth.provider.saml.impl.keystore.SelfSignature;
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
import java.security.KeyPairGenerator;
import java.util.Base64;

/** The host's part in tests: SamlProperties with what the library reads, and IdP metadata. */
public class TestSamlProperties implements SamlProperties {
  private final IdentityProvider identityProvider;
  private final Proxy proxy;
  private final RoleAttributes roleAttributes;

  /**
   * Any argument may be null; the user details test passes null for both the identity provider and
   * the proxy.
   */
  public TestSamlProperties(IdentityProvider identityProvider, Proxy proxy, RoleAttributes roleAttributes) {
    this.identityProvider = identityProvider;
    this.proxy = proxy;
    this.roleAttributes = roleAttributes;
  }

  /** IdP metadata with the given entity id and that many fresh signing certificates. */
  public static String metadata(String entityId, int certificates) throws Exception {
    // RSA is needed because SelfSignature signs with SHA256withRSA; 2048-bit keys make each
    // certificate take noticeable time.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    StringBuilder keys = new StringBuilder();
    // Zero certificates gives a descriptor with no KeyDescriptor; two give subjects CN=idp0 and
    // CN=idp1.
    for (int i = 0; i < certificates; i++) {
      // Each certificate has its own key pair and is valid for one year from now.
      byte[] certificate =
          new SelfSignature().selfSign(generator.generateKeyPair(), 1, "CN=idp" + i).getEncoded();
      // The MIME encoder wraps long base64 output into lines, and the added newlines sit inside
      // the element, so readers must trim them.
      keys.append("<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>\n")
          .append(Base64.getMimeEncoder().encodeToString(certificate))
          .append("\n</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>");
    }
    // The ds prefix is bound to the namespace getPublicKeys searches. The entity id is inserted
    // without escaping, so it must hold no quotes or angle brackets.
    return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
        + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + entityId + "\">"
        + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
        + keys
        + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\""
        + " Location=\"http://localhost:8081/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>";
  }

  @Override
  public IdentityProvider getIdentityProvider() {
    return identityProvider;
  }

  @Override
  public Proxy getProxy() {
    return proxy;
  }

  @Override
  public RoleAttributes getRoleAttributes() {
    return roleAttributes;
  }

  @Override
  public IdentityProviderMetadata identityProviderMetaData() {
    // Members the tests here never read return null.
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
  public LoginLogoutHandler getLoginLogoutHandler() {
    return null;
  }

  @Override
  public Logging getLogging() {
    return null;
  }

  @Override
  public WebSSOProfileOptions getWebSSOProfileOptions() {
    return null;
  }

  @Override
  public SignatureAlgorithm getSignatureAlgorithm() {
    return null;
  }
}
