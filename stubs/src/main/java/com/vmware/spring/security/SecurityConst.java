// Stand-in for the security add-on's constants: the authority every signed-in user holds.
package com.vmware.spring.security;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public final class SecurityConst {
    public static final String ROLE_EVERYONE = "EVERYONE";
    public static final GrantedAuthority EVERYONE_AUTHORITY = new SimpleGrantedAuthority("ROLE_" + ROLE_EVERYONE);
    public static final Collection<? extends GrantedAuthority> AUTHORITIES_EVERYONE = List.of(EVERYONE_AUTHORITY);

    private SecurityConst() {
    }
}
