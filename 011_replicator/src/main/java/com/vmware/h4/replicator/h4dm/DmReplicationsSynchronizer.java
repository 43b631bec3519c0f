/*
 * Reconciles this replicator's dm-based source and destination replications for one manager with
 * what that manager still knows about. The method reads the locally stored replications from both
 * repos and sends them to the manager in a single sync request. The ids the manager returns count
 * as live. Every local replication missing from that answer gets a destroy job from the job
 * factory. Managers below API version 4.2 are skipped before any of this happens.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.manager.api.h4dm.DmReplicatorSyncRequest;
import com.vmware.h4.manager.api.h4dm.DmReplicatorSyncResponse;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.config.RuntimeConfig;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replication synchronization with dm-based managers
 */
@Service
public class DmReplicationsSynchronizer {
    private static final Logger log = LoggerFactory.getLogger(DmReplicationsSynchronizer.class);
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected SourceDmReplicationRepo sourceRepo;
    @Autowired
    protected DestinationDmReplicationRepo destinationRepo;
    @Autowired
    protected DmJobFactory jobFactory;

    /**
     * Synchronizes the current state of replications between the replicator
     * and the manager, and destroys those which should not be present.
     */
    public void sync(ManagerClient client, UUID managerId) {
        log.debug("Syncing dm replications with manager {}", managerId);

        // Older managers get no request at all, so their local replications are never destroyed
        // here.
        if (!ApiVersion.isValidSince("4.2", client.apiVersion)) {
            log.debug("Manager {} is version {} and does not support replications based on h4dm", managerId, client.apiVersion);
            return;
        }

        List<SourceDmReplicationInfo> sourceReplications = sourceRepo.findAllByManagerId(managerId);
        List<DestinationDmReplicationInfo> destinationReplications = destinationRepo.findAllByManagerId(managerId);

        // Both local lists go in full; the response carries the ids of the source and destination
        // replications the manager still expects.
        DmReplicatorSyncResponse response = client.dmReplicatorSync(new DmReplicatorSyncRequest(sourceReplications, destinationReplications));
        try (SystemSession _ss = new SystemSession()) {
            // Destroy jobs are created as a side effect inside the stream. For example, local ids
            // a, b, c and a response holding a and c give {b: jobId}. Collectors.toMap throws
            // IllegalStateException if the same id appears twice.
            Map<String, UUID> destroySrcTasks = sourceReplications.stream().map(r -> r.id)
                    .filter(id -> !response.sourceReplications.contains(id))
                    .collect(Collectors.toMap(id -> id, id -> jobFactory.destroySourceJob(id).id));

            Map<String, UUID> destroyDstTasks = destinationReplications.stream().map(r -> r.id)
                    .filter(id -> !response.destinationReplications.contains(id))
                    .collect(Collectors.toMap(id -> id, id -> jobFactory.destroyDestinationJob(id).id));
            // Logging only: the jobs already exist by this point, keyed by replication id.
            log.debug("Destroying stale source replication tasks: {}", destroySrcTasks);
            log.debug("Destroying stale destination replication tasks: {}", destroyDstTasks);
        }
    }

}
