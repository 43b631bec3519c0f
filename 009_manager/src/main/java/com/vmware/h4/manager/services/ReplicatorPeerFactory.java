/*
 * Client factory for replicators that finishes each new connection with a health call before
 * handing it out. acquire builds a base client and asks the replicator for its health. It then
 * negotiates an API version from the reported one, makes a versioned copy, and records that
 * version and the reported data address in the replicator repository. Error responses go through a
 * deserializer that relabels authentication failures as remote ones.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.H4ClientFactory;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.replicator.api.diagnostics.ReplicatorConnectionHealth;
import com.vmware.h4.replicator.client.ReplicatorSettings;
import com.vmware.rest.client.http.ErrorDeserializer;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicatorPeerFactory extends H4ClientFactory<ReplicatorPeerClient, ReplicatorSettings> {
    private static final Logger log = LoggerFactory.getLogger(ReplicatorPeerFactory.class);

    private final ReplicatorRepo replicatorRepo;

    /**
     * Set during field initialization, before the constructor body runs. The lambda reads
     * converter only when an error is deserialized, not when it is created.
     */
    protected final ErrorDeserializer peerErrorDeserializer = initErrorDeserializer();

    public ReplicatorPeerFactory(ReplicatorRepo replicatorRepo) {
        this.replicatorRepo = replicatorRepo;
    }

    @Override
    public ReplicatorPeerClient acquire(ReplicatorSettings settings) {
        ReplicatorPeerClient client = super.acquire(settings);

        try {
          // Make first round trip to further configure the client
          final ReplicatorConnectionHealth connectionHealth = client.getConnectionHealth();
          final String apiVersion = ApiVersion.negotiateVersion(connectionHealth.apiVersion);
          // Clients from mkClient carry a null version, so only this versioned copy passes through
          // the base post-configuration.
          final ReplicatorPeerClient newClient = postConfigure(client.withApiVersion(apiVersion), settings);

          // Keep the original close handler on the reconfigured client
          newClient.setCloseHandler(client.getCloseHandler());

          //TODO: switch to public and private address for data channels
          replicatorRepo.updateApiVersion(settings.id, apiVersion);
          // The repository is updated only after the health call and negotiation have succeeded.
          // If either update throws, the client is closed and the error is rethrown like any other
          // failure.
          replicatorRepo.updateDataAddress(settings.id, connectionHealth.dataAddress);
          return newClient;
        } catch (Exception e) {
          try {
            // The unversioned client is closed so a failed setup does not keep it open. A close
            // error is only logged, so the original exception is the one rethrown.
            client.close();
          } catch (Exception closeError) {
            log.warn("Unable to close a faulty replicator client", closeError);
          }

          throw e;
        }
    }

    @Override
    protected ReplicatorPeerClient postConfigure(ReplicatorPeerClient client,
                                                 ReplicatorSettings settings) {
        // A null version means the client came straight from mkClient and has not been negotiated
        // yet, so it is returned without the base configuration.
        if (client.apiVersion == null) {
            return client;
        }

        return super.postConfigure(client, settings);
    }

    @Override
    protected ReplicatorPeerClient mkClient(ReplicatorSettings settings, CloseableHttpClient httpClient,
            CookieStore cookieStore) {
        // No success checker and no API version are set here; acquire fills in the version after
        // the first round trip.
        return new ReplicatorPeerClient(settings.baseURI, httpClient, cookieStore, null,
                peerErrorDeserializer, headersSupplier, converter, null);
    }

    protected ErrorDeserializer initErrorDeserializer() {
        return (responseCode, reason, headers, responseStream) -> {
            // Delegates to the standard deserializer, then reports a peer's
            // NotAuthenticatedException as RemoteAuthenticationFailureException; all other results
            // pass through.
            RuntimeException result = errorDeserializer(converter).deserialize(
                    responseCode, reason, headers, responseStream);

            // Map "not authenticated" errors from the peer to a remote authentication failure
            if (result instanceof NotAuthenticatedException) {
                return new RemoteAuthenticationFailureException();
            }

            return result;
        };
    }
}
