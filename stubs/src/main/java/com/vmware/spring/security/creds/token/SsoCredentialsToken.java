// Stand-in for the security add-on's login token with SSO user name and password, on behalf of a principal.
package com.vmware.spring.security.creds.token;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class SsoCredentialsToken extends AbstractAuthenticationToken {
    public final String onBehalfOf;
    private final String username;
    private final String password;

    public SsoCredentialsToken(String onBehalfOf, String username, String password) {
        super(null);
        this.onBehalfOf = onBehalfOf;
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
