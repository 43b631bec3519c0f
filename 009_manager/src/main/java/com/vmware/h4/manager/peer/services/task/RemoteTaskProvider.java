/*
 * Implements TaskProvider by forwarding task lookups, queries and bulk polls to the manager peer
 * at one site. Each call acquires a peer client for the stored site in a try-with-resources block
 * and delegates to the client's task endpoint, passing null as the second argument. The client is
 * closed before the method returns, so no client is held between calls.
 */
package com.vmware.h4.manager.peer.services.task;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.spaf.H4TaskQuery;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.task.TaskProvider;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.UUID;

/**
 * This TaskProvider retrieves remote tasks of interest from the specified peer's
 * client and returns the result to its local caller.
 */
public class RemoteTaskProvider implements TaskProvider {
    protected final ManagerPeerConnector peerConnector;
    /**
     * The site key handed to the connector on every call; it is fixed at construction.
     */
    protected final String site;

    public RemoteTaskProvider(ManagerPeerConnector peerConnector, String site) {
        this.peerConnector = peerConnector;
        this.site = site;
    }

    @Override
    public H4ApiTask<?> getOne(UUID taskId) {
        try (ManagerPeerClient client = peerConnector.acquire(site)) {
            return client.task.get(taskId, null);
        }
    }

    @Override
    public QueryResult<H4ApiTask<?>> query(H4TaskQuery query) {
        try (ManagerPeerClient client = peerConnector.acquire(site)) {
            return client.task.get(query, null);
        }
    }

    @Override
    public TasksPollResponse bulkPoll(List<UUID> taskIds) {
        try (ManagerPeerClient client = peerConnector.acquire(site)) {
            return client.task.bulkPoll(taskIds, null);
        }
    }
}
