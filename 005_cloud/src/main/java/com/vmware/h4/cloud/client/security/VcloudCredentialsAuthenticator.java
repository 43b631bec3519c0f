/*
 * Authenticates a CloudClient connection with a user name and password, then hands the login
 * response headers to AuthenticatorUtil.rememberAuth and returns that call's result.
 */
package com.vmware.h4.cloud.client.security;

import com.vmware.h4.cloud.api.model.C4SessionDetails;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.rest.client.AbstractRestClient;
import com.vmware.rest.client.Authenticator;
import com.vmware.rest.client.http.Response;
import com.vmware.spring.security.AuthenticatorUtil;

public class VcloudCredentialsAuthenticator extends Authenticator {

    public final String vcdUser;
    public final String vcdPassword;

    public VcloudCredentialsAuthenticator(String vcdUser, String vcdPassword) {
        this.vcdUser = vcdUser;
        this.vcdPassword = vcdPassword;
    }

    public AbstractRestClient login( AbstractRestClient connection) {
        // Only CloudClient connections work here; any other AbstractRestClient fails this cast
        // with ClassCastException.
        CloudClient client = (CloudClient) connection;
        Response<C4SessionDetails> response = client.login(vcdUser, vcdPassword);
        // The value returned by rememberAuth is what login returns.
        return AuthenticatorUtil.rememberAuth(connection, response.headers);
    }
}
