// Stand-in for the security add-on's SystemAuthenticationToken: an already authenticated token for work the
// service does on its own behalf.
package com.vmware.spring.security;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class SystemAuthenticationToken extends AbstractAuthenticationToken {
    private final String principal;

    public SystemAuthenticationToken(String principal, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
