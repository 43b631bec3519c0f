/*
 * Holds the role names and the matching Spring Security authorities used by this module's security
 * code. It also provides a ready-made authority collection for each kind of caller, including one
 * that combines peer impersonation with every admin role.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.common.security.SecurityConst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class C4SecurityConst {
    /**
     * These are bare role names without the ROLE_ prefix, the form Spring Security's role checks
     * take; the authority objects below carry the prefixed form.
     */
    public static final String ROLE_PEER_IMPERSONATING = "PEER_IMPERSONATING";
    public static final String ROLE_PEER_MONITORING = "PEER_MONITORING";
    public static final String ROLE_PEER_SYSTEM = "PEER_SYSTEM";

    public static final String ROLE_TENANT_MONITORING = "TENANT_MONITORING";
    public static final String ROLE_PROVIDER_MONITORING = "PROVIDER_MONITORING";

    public static final GrantedAuthority ROLE_PEER_IMPERSONATING_AUTHORITY = new SimpleGrantedAuthority("ROLE_PEER_IMPERSONATING");
    public static final GrantedAuthority ROLE_PEER_MONITORING_AUTHORITY = new SimpleGrantedAuthority("ROLE_PEER_MONITORING");
    public static final GrantedAuthority PEER_SYSTEM_AUTHORITY = new SimpleGrantedAuthority("ROLE_PEER_SYSTEM");

    public static final GrantedAuthority TENANT_MONITORING_AUTHORITY = new SimpleGrantedAuthority("ROLE_TENANT_MONITORING");
    public static final GrantedAuthority PROVIDER_MONITORING_AUTHORITY = new SimpleGrantedAuthority("ROLE_PROVIDER_MONITORING");

    /**
     * Single-element lists built by List.of, so they cannot be modified.
     */
    public static final Collection<? extends GrantedAuthority> AUTHORITIES_PEER_IMPERSONATING = List.of(ROLE_PEER_IMPERSONATING_AUTHORITY);
    public static final Collection<? extends GrantedAuthority> AUTHORITIES_PEER_MONITORING = List.of(ROLE_PEER_MONITORING_AUTHORITY);
    public static final Collection<? extends GrantedAuthority> AUTHORITIES_PEER_SYSTEM = List.of(PEER_SYSTEM_AUTHORITY);

    public static final Collection<? extends GrantedAuthority> AUTHORITIES_TENANT_MONITORING = List.of(TENANT_MONITORING_AUTHORITY);
    public static final Collection<? extends GrantedAuthority> AUTHORITIES_PROVIDER_MONITORING = List.of(PROVIDER_MONITORING_AUTHORITY);

    /**
     * This line must stay below AUTHORITIES_PEER_IMPERSONATING. Static fields initialize in order,
     * and mkImpersonatingAdminAuthorities copies that collection, which would still be null if
     * this line came first.
     */
    public static final Collection<? extends GrantedAuthority> AUTHORITIES_PEER_IMPERSONATING_ADMIN = mkImpersonatingAdminAuthorities();


    /**
     * Starts from the peer impersonating authority and appends one authority for each entry in
     * SecurityConst.ADMIN_ROLES, using each string as given. The result is a modifiable ArrayList.
     */
    private static Collection<? extends GrantedAuthority> mkImpersonatingAdminAuthorities() {
        List<GrantedAuthority> authorities = new ArrayList<>(AUTHORITIES_PEER_IMPERSONATING);

        for (String authority : SecurityConst.ADMIN_ROLES) {
            authorities.add(new SimpleGrantedAuthority(authority));
        }
        return authorities;
    }
}
