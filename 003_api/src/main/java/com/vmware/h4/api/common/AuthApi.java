/*
 * Wraps the server's session resource for a RestClient passed in by the caller. getSession reads
 * the current session, the three login overloads open one, and logout ends it, all against the
 * same SESSION path. Each login builds a different request body and posts it: a SAML request
 * signed with a private key, credentials scoped to a principal, or local OS credentials. The reply
 * is deserialized into SessionDetails. AuthApi keeps no state of its own, so whatever a login
 * establishes is held by the client.
 */
package com.vmware.h4.api.common;

import static com.vmware.h4.api.common.SessionConst.SESSION;

import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.Response;
import com.vmware.rest.client.json.RestClient;
import com.vmware.spring.security.creds.LocalOsCredentialsRequest;
import com.vmware.spring.security.saml.CredentialsRequest;
import com.vmware.spring.security.saml.SamlRequest;
import com.vmware.spring.security.saml.SamlRequestFactory;

import java.security.PrivateKey;

public class AuthApi {

    /**
     * A GET with no body; the deserializer turns the JSON reply into SessionDetails.
     */
    public Response<SessionDetails> getSession(final RestClient client) {
        return client.exchange(HttpMethod.GET, SESSION, null, null, null, null,
                                client.jsonResponseDeserializer(SessionDetails.class), null);
    }

    public Response<SessionDetails> login(final RestClient client, final PrivateKey privateKey,
                                final String samlToken, final String principal) {
        // SamlRequestFactory builds the POST body from the key, token and principal, so only the
        // built request is handed to exchange.
        final SamlRequest loginRequest = SamlRequestFactory
                                            .loginRequest(privateKey, samlToken, principal);
        return client.exchange(HttpMethod.POST, SESSION, loginRequest, null, null, null,
                                client.jsonResponseDeserializer(SessionDetails.class), null);
    }

    public Response<SessionDetails> login(final RestClient client, final String username,
                                          final String password, final String principal) {
        final CredentialsRequest credentialsRequest =
                new CredentialsRequest(principal, username, password);
        return client.exchange(HttpMethod.POST, SESSION, credentialsRequest, null, null, null,
                                client.jsonResponseDeserializer(SessionDetails.class), null);
    }

    /**
     * Unlike the overload above, no principal is sent; the body carries only the local OS username
     * and password.
     */
    public Response<SessionDetails> login(final RestClient client, final String username,
                                          final String password) {
        final LocalOsCredentialsRequest credentialsRequest =
                new LocalOsCredentialsRequest(username, password);
        return client.exchange(HttpMethod.POST, SESSION, credentialsRequest, null, null, null,
                                client.jsonResponseDeserializer(SessionDetails.class), null);
    }

    /**
     * Void.class means no response payload is read, and the result is discarded.
     */
    public void logout(final RestClient client) {
        client.exchange(HttpMethod.DELETE, SESSION, null, null, Void.class);
    }

}
