/*
 * Authenticates a CloudClient connection with an API token scoped to an organization. It then
 * hands the login response headers to AuthenticatorUtil.rememberAuth and returns that call's
 * result. Equality and hashing cover both fields plus the superclass's own state.
 */
package com.vmware.h4.cloud.client.security;

import com.vmware.h4.cloud.api.model.C4SessionDetails;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.http.Response;
import com.vmware.spring.security.AuthenticatorUtil;

import java.util.Objects;

public class VcdApiTokenAuthenticator extends Authenticator {

    public final String apiToken;
    public final String org;

    public VcdApiTokenAuthenticator( String apiToken, String org ) {
        this.apiToken = apiToken;
        this.org = org;
    }

    public AbstractRestClient login( AbstractRestClient connection ) {
        // The connection must be a CloudClient; any other AbstractRestClient makes this cast throw
        // ClassCastException.
        CloudClient client = (CloudClient) connection;
        Response<C4SessionDetails> response = client.loginWithApiToken( apiToken, org );
        return AuthenticatorUtil.rememberAuth( connection, response.headers );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VcdApiTokenAuthenticator)) return false;
        // Superclass equality must also hold, which is why hashCode folds in super.hashCode to
        // stay consistent with equals.
        if (!super.equals(o)) return false;
        VcdApiTokenAuthenticator that = (VcdApiTokenAuthenticator) o;
        return Objects.equals(apiToken, that.apiToken) &&
                Objects.equals( org, that.org );
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), apiToken, org );
    }
}
