// Stand-in for the security add-on's login token with a cloud director access token (JWT) and its context.
package com.vmware.spring.security.creds.token;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class VcdJwtToken extends AbstractAuthenticationToken {
    public final String context;
    private final String accessToken;

    public VcdJwtToken(String accessToken, String context) {
        super(null);
        this.accessToken = accessToken;
        this.context = context;
        setAuthenticated(false);
    }

    @Override
    public Object getCredentials() {
        return accessToken;
    }

    @Override
    public Object getPrincipal() {
        return context;
    }
}
