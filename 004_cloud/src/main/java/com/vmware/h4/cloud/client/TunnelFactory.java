/*
 * Customises TNexus clients for the cloud side. Every client is pinned to API version 4.7, and an
 * authentication failure on the tunnel is reported as a remote authentication failure.
 */
package com.vmware.h4.cloud.client;

import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.rest.client.RestSettings;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.json.JsonConverter;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.TNexusFactory;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class TunnelFactory extends TNexusFactory {
    @Override
    protected TNexusClient mkClient(final RestSettings settings,
                                    final CloseableHttpClient httpClient,
                                    final CookieStore cookieStore) {
        // The base factory builds the client; withApiVersion then fixes the version on its result.
        return super.mkClient(settings, httpClient, cookieStore).withApiVersion("4.7");
    }

    @Override
    protected ErrorDeserializer errorDeserializer(JsonConverter jsonConverter) {
        // Each error first goes through the base deserializer, which is built again on every call.
        // Only NotAuthenticatedException is replaced; every other result passes through unchanged.
        return (responseCode, reason, headers, responseStream) -> {
            // report an authentication failure on the tunnel as a remote one
            final RuntimeException result = super.errorDeserializer(jsonConverter)
                    .deserialize(responseCode, reason, headers, responseStream);
            if (result instanceof NotAuthenticatedException) {
                return new RemoteAuthenticationFailureException();
            }
            return result;
        };
    }
}
