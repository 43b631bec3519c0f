/*
 * Replicator client type that adds three GET calls used by the manager: connection health, a
 * real-time traffic sample for one replication, and a poll of all replication traffic samples.
 * Every with* copy method is overridden to rebuild this subclass from the current fields with one
 * value swapped. Reconfigured clients therefore keep these extra calls instead of falling back to
 * the base type.
 */
package com.vmware.h4.manager.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.h4.replicator.api.diagnostics.ReplicatorConnectionHealth;
import com.vmware.h4.replicator.api.traffic.TrafficSample;
import com.vmware.h4.replicator.client.Constants;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.rest.client.HeadersSupplier;
import com.vmware.rest.client.http.ErrorDeserializer;
import com.vmware.rest.client.http.HttpMethod;
import com.vmware.rest.client.http.SuccessChecker;
import com.vmware.rest.client.json.JsonConverter;

import java.net.URI;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class ReplicatorPeerClient extends ReplicatorClient {
    /**
     * A TypeReference keeps the List element type available at runtime, so the JSON converter can
     * build TrafficSample items for pollSamples.
     */
    private static final TypeReference<List<TrafficSample>> LIST_OF_TRAFFIC_SAMPLES = new TypeReference<List<TrafficSample>>() {};

    public ReplicatorPeerClient(
        URI baseURI,
        CloseableHttpClient httpClient,
        CookieStore cookieStore,
        SuccessChecker defaultSuccessChecker,
        ErrorDeserializer defaultErrorDeserializer,
        HeadersSupplier defaultHeadersSupplier,
        JsonConverter jsonConverter,
        String apiVersion) {
      super(baseURI, httpClient, cookieStore, defaultSuccessChecker, defaultErrorDeserializer,
        defaultHeadersSupplier, jsonConverter, apiVersion);
    }

    /**
     * Sent on behalf of the system; ReplicatorPeerFactory uses this as its first round trip to
     * learn the replicator's API version and data address.
     */
    public ReplicatorConnectionHealth getConnectionHealth() {
        return exchange(HttpMethod.GET, "/diagnostics/rtr-health", null, onBehalfOfSystem(),
          ReplicatorConnectionHealth.class);
    }

    /**
     * Sent on behalf of the given owner, with the replication id formatted into the path from a
     * shared client constant.
     */
    public TrafficSample realtimeSample(String owner, String replicationId) {
        return exchange(HttpMethod.GET, String.format(Constants.REPLICATION_BY_ID_DST_RT_TRAFFIC_FMT, replicationId),
          null, onBehalfOf(owner), TrafficSample.class);
    }

    /**
     * Fetches the whole sample list in one call, under the system identity.
     */
    public List<TrafficSample> pollSamples() {
        return exchange(HttpMethod.GET, "/traffic/replications", null, onBehalfOfSystem(), LIST_OF_TRAFFIC_SAMPLES);
    }

    @Override
    public ReplicatorPeerClient withApiVersion(String apiVersion) {
        // Copy with a new API version. The same HTTP client and cookie store objects are passed
        // on, so both copies send through one HTTP client.
        return new ReplicatorPeerClient(
          baseURI,
          httpClient,
          cookieStore,
          defaultSuccessChecker,
          defaultErrorDeserializer,
          defaultHeadersSupplier,
          jsonConverter,
          apiVersion
        );
    }

    @Override
    public ReplicatorPeerClient withHeadersSupplier(HeadersSupplier supplier) {
        return new ReplicatorPeerClient(
          baseURI,
          httpClient,
          cookieStore,
          defaultSuccessChecker,
          defaultErrorDeserializer,
          supplier,
          jsonConverter,
          apiVersion
        );
    }

    @Override
    public ReplicatorPeerClient withErrorDeserializer(ErrorDeserializer errorDeserializer) {
        return new ReplicatorPeerClient(
          baseURI,
          httpClient,
          cookieStore,
          defaultSuccessChecker,
          errorDeserializer,
          defaultHeadersSupplier,
          jsonConverter,
          apiVersion
        );
    }

    @Override
    public ReplicatorPeerClient withJsonConverter(JsonConverter jsonConverter) {
        // The parameter shadows the field, so the new converter is used while every other value is
        // copied.
        return new ReplicatorPeerClient(
          baseURI,
          httpClient,
          cookieStore,
          defaultSuccessChecker,
          defaultErrorDeserializer,
          defaultHeadersSupplier,
          jsonConverter,
          apiVersion
        );
    }
}
