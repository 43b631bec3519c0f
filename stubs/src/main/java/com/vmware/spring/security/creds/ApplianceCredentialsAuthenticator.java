// Stand-in for the security add-on's ApplianceCredentialsAuthenticator: logs a client in to another appliance
// with its local OS user (root) and password (POST /sessions), and out again when the client closes.
package com.vmware.spring.security.creds;

import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.json.RestClient;
import com.vmware.spring.security.AuthenticatorUtil;

import java.util.Objects;

public class ApplianceCredentialsAuthenticator extends Authenticator {
    public final String username;
    public final String password;

    public ApplianceCredentialsAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public AbstractRestClient login(AbstractRestClient connection) {
        RestClient client = (RestClient) connection;
        Response<Void> response = client.exchange(HttpMethod.POST, "/sessions",
                new LocalOsCredentialsRequest(username, password), null, null, null,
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
        ApplianceCredentialsAuthenticator that = (ApplianceCredentialsAuthenticator) o;
        return Objects.equals(username, that.username) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), username, password);
    }
}
