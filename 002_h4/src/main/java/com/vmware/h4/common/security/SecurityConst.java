/*
 * Defines role names, granted authorities and the system authentication used for internal work.
 * The static fields depend on each other in declaration order: admin groups become ROLE_-prefixed
 * roles, those roles plus the everyone authority form the admin authorities, and those back the
 * system token.
 */
package com.vmware.h4.common.security;

import com.vmware.spring.security.SystemAuthenticationToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class SecurityConst {

  public static final String[] ADMIN_GROUPS = new String[] {
      "ADMINISTRATORS", "VRADMINISTRATORS"
  };

  public static final String ROLE_EVERYONE = "EVERYONE";

  public static final String SYSTEM_USER = "__system";

  /**
   * Must stay below ADMIN_GROUPS, because static fields initialize top to bottom; placed above it,
   * mkAdminRoles would get a null array.
   */
  public static final String[] ADMIN_ROLES = mkAdminRoles();

  public static final Collection<? extends GrantedAuthority> ADMIN_AUTHORITIES =
      mkAdminAuthorities();

  /**
   * Needs ADMIN_AUTHORITIES to be set already, so it must stay below that field.
   */
  public static final Authentication SYSTEM_AUTH = new SystemAuthenticationToken(
      SYSTEM_USER,
      ADMIN_AUTHORITIES);

  public static final String ROLE_MANAGER = "MANAGER";

  public static final String ROLE_CLOUD_MANAGER = "CLOUD_MANAGER";

  public static final GrantedAuthority MANAGER_AUTHORITY = new SimpleGrantedAuthority(
      "ROLE_" + ROLE_MANAGER);

  public static final GrantedAuthority CLOUD_MANAGER_AUTHORITY = new SimpleGrantedAuthority(
      "ROLE_" + ROLE_CLOUD_MANAGER);

  public static final Collection<? extends GrantedAuthority> AUTHORITIES_MANAGER =
      Collections.unmodifiableCollection(Arrays.asList(MANAGER_AUTHORITY));

  public static final String DEFAULT_PRINCIPAL = "System";

  private static final String[] mkAdminRoles() {
    String[] result = new String[ADMIN_GROUPS.length];

    for (int i = 0; i < ADMIN_GROUPS.length; i++) {
      result[i] = "ROLE_" + ADMIN_GROUPS[i];
    }

    return result;
  }

  private static Collection<GrantedAuthority> mkAdminAuthorities() {
    List<GrantedAuthority> result = new ArrayList<>();

    // The result holds three entries, in order: the everyone authority, then ROLE_ADMINISTRATORS
    // and ROLE_VRADMINISTRATORS, all wrapped as unmodifiable.
    result.add(com.vmware.spring.security.SecurityConst.EVERYONE_AUTHORITY);

    for (String authority : ADMIN_ROLES) {
      result.add(new SimpleGrantedAuthority(authority));
    }

    return Collections.unmodifiableCollection(result);
  }

}
