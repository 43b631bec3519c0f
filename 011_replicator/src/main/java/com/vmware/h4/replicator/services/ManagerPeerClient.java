/*
 * Extends the manager REST client with a call to the manager's rtr-health diagnostics endpoint,
 * and keeps the ManagerPeerClient type when a client is reconfigured. The public constructor
 * leaves the API version null. ManagerPeerFactory reads the health endpoint on that client and
 * then asks for a versioned copy. Each with-method builds a new instance from the current fields
 * and changes only the one argument it names. Every copy is given the same HTTP client and cookie
 * store references as the client it was made from.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.manager.api.diagnostics.ManagerConnectionHealth;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;

import java.net.URI;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class ManagerPeerClient extends ManagerClient {

    public ManagerPeerClient(
        URI baseURI,
        CloseableHttpClient httpClient,
        CookieStore cookieStore,
        SuccessChecker defaultSuccessChecker,
        ErrorDeserializer defaultErrorDeserializer,
        HeadersSupplier defaultHeadersSupplier,
        JsonConverter jsonConverter)
    {
        // A null API version marks a client whose version has not been negotiated yet;
        // ManagerPeerFactory.postConfigure returns such a client unchanged.
        this(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
            defaultHeadersSupplier, jsonConverter, null /* api version */);
    }

    protected ManagerPeerClient(
        URI baseURI,
        CloseableHttpClient httpClient,
        CookieStore cookieStore,
        SuccessChecker defaultSuccessChecker,
        ErrorDeserializer defaultErrorDeserializer,
        HeadersSupplier defaultHeadersSupplier,
        JsonConverter jsonConverter,
        String apiVersion)
    {
        super(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
            defaultHeadersSupplier, jsonConverter, apiVersion);
    }

    /**
     * Sends a GET request with no body and parses the reply as ManagerConnectionHealth.
     * ManagerHealthChecker reads its runtime id and connection error, and ManagerPeerFactory reads
     * its API version.
     */
    public ManagerConnectionHealth getConnectionHealth() {
        return exchange(
            HttpMethod.GET,
            "/diagnostics/rtr-health",
            null,
            null,
            ManagerConnectionHealth.class);
    }

    /**
     * This override and the three below return ManagerPeerClient rather than the base type, so
     * calls can be chained without casts.
     */
    @Override
    public ManagerPeerClient withApiVersion(String apiVersion) {
        return new ManagerPeerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
    }

    @Override
    public ManagerPeerClient withJsonConverter(JsonConverter jsonConverter) {
        return new ManagerPeerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
    }

    @Override
    public ManagerPeerClient withHeadersSupplier(HeadersSupplier supplier) {
        return new ManagerPeerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            defaultErrorDeserializer, supplier, jsonConverter, apiVersion);
    }

    @Override
    public ManagerPeerClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
        return new ManagerPeerClient(baseURI, httpClient, cookieStore, defaultSuccessChecker,
            errorDeserializer, defaultHeadersSupplier, jsonConverter, apiVersion);
    }
}
