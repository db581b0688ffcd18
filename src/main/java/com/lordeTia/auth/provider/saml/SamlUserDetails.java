/*
 * Holds a user name and role list exactly as given; the list is kept as is, not copied.
 */
package com.lordeTia.auth.provider.saml;

import java.util.List;

public class SamlUserDetails {
  private final String userName;
  private final List<String> roles;

  public SamlUserDetails(String userName, List<String> roles) {
    this.userName = userName;
    this.roles = roles;
  }

  public String getUserName() {
    return userName;
  }

  public List<String> getRoles() {
    return roles;
  }
}
