/*
 * Forwards each TaskProvider call to the task client of one fixed peer site. Every call acquires a
 * fresh PeerClient from the connector and closes it through try-with-resources, even when the call
 * throws. Each call passes null as the middle argument and the stored site wrapped in an Optional.
 */
package com.vmware.h4.cloud.task;

import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.spaf.C4TaskQuery;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.task.rest.model.TasksPollResponse;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteTaskProvider implements TaskProvider {


    private static final Logger log = LoggerFactory.getLogger(RemoteTaskProvider.class);

    protected final PeerConnector peerConnector;
    protected final String site;


    /**
     * Both values are stored as given and used unchanged for every later call.
     */
    public RemoteTaskProvider(PeerConnector peerConnector, String site) {
         this.peerConnector = peerConnector;
        this.site = site;
    }

    @Override
    public C4ApiTask<?> getOne(UUID taskId) {
         try (PeerClient client = peerConnector.acquire(this.site)) {
            return client.task.get(taskId, null, Optional.of(this.site));
         }
    }

    @Override
    public QueryResult<C4ApiTask<?>> query(C4TaskQuery query) {
        try (PeerClient client = peerConnector.acquire(this.site)) {
            return client.task.get(query, null, Optional.of(this.site));
        }
    }

    @Override
    public TasksPollResponse bulkPoll(List<UUID> taskIds) {
        try (PeerClient client = peerConnector.acquire(this.site)) {
            return client.task.bulkPoll(taskIds, null, Optional.of(this.site));
        }
    }
}
