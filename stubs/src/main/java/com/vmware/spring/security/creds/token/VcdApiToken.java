// Stand-in for the security add-on's login token with a cloud director API token for an organization.
package com.vmware.spring.security.creds.token;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class VcdApiToken extends AbstractAuthenticationToken {
    public final String org;
    private final String apiToken;

    public VcdApiToken(String apiToken, String org) {
        super(null);
        this.apiToken = apiToken;
        this.org = org;
        setAuthenticated(false);
    }

    @Override
    public Object getCredentials() {
        return apiToken;
    }

    @Override
    public Object getPrincipal() {
        return org;
    }
}
