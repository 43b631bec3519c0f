// Stand-in for the security add-on's SessionStealingAuthenticator: uses a session token obtained elsewhere
// instead of logging in; the session is not ended when the client closes.
package com.vmware.spring.security;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;

import java.util.Objects;

public class SessionStealingAuthenticator extends Authenticator {
    public final String sessionToken;

    public SessionStealingAuthenticator(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    @Override
    public AbstractRestClient login(AbstractRestClient connection) {
        return AuthenticatorUtil.rememberToken(connection, sessionToken);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(sessionToken, ((SessionStealingAuthenticator) o).sessionToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), sessionToken);
    }
}
