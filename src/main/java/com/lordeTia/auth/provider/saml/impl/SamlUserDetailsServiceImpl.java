/*
 * Builds SamlUserDetails from an authenticated SAML principal. The principal's name becomes the
 * user name. Only when role loading from the IdP is enabled do the values of the configured role
 * attributes become the roles; otherwise the role list is empty. Role lookup goes through
 * SamlAttributesFilter, and the attribute names present in the response are logged so they can be
 * compared with the configured names.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.auth.provider.saml.SamlUserDetails;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SamlUserDetailsServiceImpl implements SamlUserDetailsService
{
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final SamlAttributesFilter samlAttributesFilter;
	private final SamlProperties.RoleAttributes roleAttributes;

	@Autowired
	public SamlUserDetailsServiceImpl(SamlAttributesFilter samlAttributesFilter,
									  @Value("#{props.roleAttributes}") SamlProperties.RoleAttributes roleAttributes) {
		this.samlAttributesFilter = samlAttributesFilter;
		this.roleAttributes = roleAttributes;
	}

	@Override
	public SamlUserDetails loadUserBySAML(
			Saml2AuthenticatedPrincipal credential) throws UsernameNotFoundException
	{

		// Checked before any roles are loaded; a null name raises IllegalArgumentException from
		// Assert, not UsernameNotFoundException.
		String userName = getUserName(credential);

		ImmutableList<String> roles = loadRoles(credential);
		logger.info("Found {} roles in SAML response: {}", roles.size(), String.join(",", roles));

		return new SamlUserDetails(userName, roles);
	}

	private ImmutableList<String> loadRoles(Saml2AuthenticatedPrincipal credential) {
		if (roleAttributes.isLoadFromIdp()) {
			ImmutableList<String> roles = samlAttributesFilter.findValuesOf(credential.getAttributes(), roleAttributes.getAttributeNames());

			if (roles.isEmpty()) {
				logger.info("Did not find any roles in SAML attributes.");
			}
			// Names are logged on every login while loading is enabled, whether or not roles were
			// found.
			logAttributeNames(credential);

			return roles;
		}
		return ImmutableList.of();
	}

	private void logAttributeNames(Saml2AuthenticatedPrincipal credential) {
		logger.info("Follows a list of attributes we found in SAML response:");
		ImmutableSet<String> attributeNames = samlAttributesFilter.findAttributeNames(credential.getAttributes());
		logger.info("Attribute names: {}", String.join(", ", attributeNames));
	}

	private String getUserName(Saml2AuthenticatedPrincipal samlCredential) {
		String userName = samlCredential.getName();
		Assert.notNull(userName, "NameId must not be null.");
		return userName;
	}
}
