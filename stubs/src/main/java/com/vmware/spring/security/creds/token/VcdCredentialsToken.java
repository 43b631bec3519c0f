// Stand-in for the security add-on's login token with a cloud director user (user@org) and password.
package com.vmware.spring.security.creds.token;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class VcdCredentialsToken extends AbstractAuthenticationToken {
    private final String username;
    private final String password;

    public VcdCredentialsToken(String username, String password) {
        super(null);
        this.username = username;
        this.password = password;
        setAuthenticated(false);
    }

    @Override
    public Object getCredentials() {
        return password;
    }

    @Override
    public Object getPrincipal() {
        return username;
    }
}
