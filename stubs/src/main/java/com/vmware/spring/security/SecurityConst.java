// Stand-in for the security add-on's constants: the authority every signed-in user holds.
package com.vmware.spring.security;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public final class SecurityConst {
    public static final String ROLE_EVERYONE = "EVERYONE";
    public static final GrantedAuthority EVERYONE_AUTHORITY = new SimpleGrantedAuthority("ROLE_" + ROLE_EVERYONE);

    private SecurityConst() {
    }
}
