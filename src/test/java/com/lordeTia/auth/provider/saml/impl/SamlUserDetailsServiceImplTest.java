/*
 * Runs the real user details service inside a small Spring context. The test registers a props
 * bean under that name and scans the impl package, as the example application does. It checks the
 * user name, roles taken from a chosen attribute, the flag that turns roles off, and rejection of
 * a principal without a name.
 */
package com.lordeTia.auth.provider.saml.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lordeTia.auth.provider.saml.SamlUserDetails;
import com.lordeTia.auth.provider.saml.TestSamlProperties;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.saml2.provider.service.authentication.DefaultSaml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;

class SamlUserDetailsServiceImplTest {
	@Test
	void mapsNameAndRoleAttributes() {
		// An OpenSAML string value sits beside a plain String, so the expected roles show both
		// being turned into text in list order.
		XSString admins = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		admins.setValue("admins");
		var principal = new DefaultSaml2AuthenticatedPrincipal("jdoe",
				Map.of("groups", List.of(admins, "users"), "mail", List.of("jdoe@example.org")));

		// The test expects an empty attribute name with the flag on to yield the values of the
		// groups attribute.
		SamlUserDetails details = service(SamlProperties.RoleAttributes.create("", true)).loadUserBySAML(principal);
		assertThat(details.getUserName()).isEqualTo("jdoe");
		assertThat(details.getRoles()).containsExactly("admins", "users");

		// Naming another attribute takes roles from it instead.
		assertThat(service(SamlProperties.RoleAttributes.create("mail", true)).loadUserBySAML(principal).getRoles())
				.containsExactly("jdoe@example.org");
		// With the flag off, roles are empty even for an attribute that has values.
		assertThat(service(SamlProperties.RoleAttributes.create("groups", false)).loadUserBySAML(principal).getRoles())
				.isEmpty();
	}

	@Test
	void missingNameFails() {
		// getName() is the only abstract method, so a lambda returning null makes a principal
		// without a name.
		Saml2AuthenticatedPrincipal principal = () -> null;
		assertThatThrownBy(() -> service(SamlProperties.RoleAttributes.create("", true)).loadUserBySAML(principal))
				.isInstanceOf(IllegalArgumentException.class);
	}

	private static SamlUserDetailsService service(SamlProperties.RoleAttributes roleAttributes) {
		var context = new AnnotationConfigApplicationContext();
		// The bean must be named "props" and registered before scanning, so the scanned service
		// can be wired to it when the context is refreshed.
		context.registerBean("props", SamlProperties.class, () -> new TestSamlProperties(null, null, roleAttributes));
		context.scan("com.lordeTia.auth.provider.saml.impl");
		context.refresh();
		return context.getBean(SamlUserDetailsService.class);
	}
}
