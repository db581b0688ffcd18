/*
 * Maps an authenticated SAML principal to a user name and roles; the implementation test expects
 * IllegalArgumentException when the principal has no name.
 */
package com.lordeTia.auth.provider.saml.impl;

import com.lordeTia.auth.provider.saml.SamlUserDetails;

import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;

public interface SamlUserDetailsService {
    SamlUserDetails loadUserBySAML(Saml2AuthenticatedPrincipal credential) throws UsernameNotFoundException;
}
