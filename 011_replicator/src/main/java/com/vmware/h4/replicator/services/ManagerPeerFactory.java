package com.vmware.h4.replicator.services;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.H4ClientFactory;
import com.vmware.h4.manager.client.ManagerSettings;
import com.vmware.h4.replicator.repo.ManagerRepo;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates manager clients and negotiates the API version on every acquire. The base acquire
 * returns a client without a version, and postConfigure passes it through untouched. This class
 * then reads the manager's health, negotiates a version from it, builds a configured copy and
 * stores the version for the peer. If any step fails, the first client is closed and the exception
 * is rethrown.
 */
public class ManagerPeerFactory extends H4ClientFactory<ManagerPeerClient, ManagerSettings> {

    private static final Logger log = LoggerFactory.getLogger(ManagerPeerFactory.class);

    protected ManagerRepo managerRepo;

    public ManagerPeerFactory(ManagerRepo managerRepo) {
        this.managerRepo = managerRepo;
    }

    @Override
    public ManagerPeerClient acquire(ManagerSettings settings) {
        ManagerPeerClient client = super.acquire(settings);
        try {
            String apiVersion = ApiVersion.negotiateVersion(
                client.getConnectionHealth().apiVersion
            );

            ManagerPeerClient newClient = postConfigure(
                client.withApiVersion(apiVersion), settings);
            // The versioned copy is a new object, so it takes over the close handler that the base
            // factory gave the first client.
            newClient.setCloseHandler(client.getCloseHandler());
            // The version is stored only after configuration succeeds, so a failed acquire leaves
            // the repository unchanged.
            managerRepo.updateApiVersion(settings.id, apiVersion);
            return newClient;
        } catch (Exception e) {
            // A failure while closing is only logged, so the caller still receives the original
            // exception.
            try {
                client.close();
            } catch (Exception e2) {
                log.warn("Unable to close a faulty manager client", e2);
            }
            throw e;
        }
    }

    @Override
    protected ManagerPeerClient postConfigure(
        ManagerPeerClient client,
        ManagerSettings settings)
    {
        if (client.apiVersion == null) {
            // the connection health must be read first to determine the api version
            return client;
        }
        return super.postConfigure(client, settings);
    }

    @Override
    protected ManagerPeerClient mkClient(
        ManagerSettings settings,
        CloseableHttpClient httpClient,
        CookieStore cookieStore)
    {
        // Uses the public constructor, so the new client has a null API version and a null success
        // checker.
        return new ManagerPeerClient(
                settings.baseURI,
                httpClient,
                cookieStore,
                null,
                errorDeserializer(converter),
                headersSupplier,
                converter);
    }
}
