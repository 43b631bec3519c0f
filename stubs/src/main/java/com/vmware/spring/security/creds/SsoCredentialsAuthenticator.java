// Stand-in for the security add-on's SsoCredentialsAuthenticator: logs a client in to another site with SSO
// user and password, on behalf of a principal (POST /sessions), and out again when the client closes.
package com.vmware.spring.security.creds;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.json.RestClient;
import com.vmware.spring.security.AuthenticatorUtil;
import com.vmware.spring.security.saml.CredentialsRequest;

import java.util.Objects;

public class SsoCredentialsAuthenticator extends Authenticator {
    public final String username;
    public final String password;
    public final String principal;

    public SsoCredentialsAuthenticator(String username, String password, String principal) {
        this.username = username;
        this.password = password;
        this.principal = principal;
    }

    @Override
    public AbstractRestClient login(AbstractRestClient connection) {
        RestClient client = (RestClient) connection;
        Response<Void> response = client.exchange(HttpMethod.POST, "/sessions",
                new CredentialsRequest(principal, username, password), null, null, null,
                (headers, body) -> null, null);
        return AuthenticatorUtil.rememberAuth(connection, response.headers);
    }

    @Override
    public void logout(AbstractRestClient connection) {
        AuthenticatorUtil.logout(connection);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        SsoCredentialsAuthenticator that = (SsoCredentialsAuthenticator) o;
        return Objects.equals(username, that.username) && Objects.equals(password, that.password)
                && Objects.equals(principal, that.principal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), username, password, principal);
    }
}
