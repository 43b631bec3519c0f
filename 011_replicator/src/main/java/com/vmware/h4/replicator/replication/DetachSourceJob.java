/*
 * Detaches a source replication locally, without contacting vCenter. It refuses while an offline
 * sync is ongoing, captures the replicated disk UUIDs, removes the replication from internal
 * state, and returns those disks in the response.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.DetachSourceResponse;
import com.vmware.h4.replicator.api.exceptions.SyncInProgressException;
import com.vmware.h4.replicator.model.VcVm;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetachSourceJob extends AbstractSourceReplicationJob<DetachSourceResponse> {
    private static final Logger log = LoggerFactory.getLogger(DetachSourceJob.class);

    public DetachSourceJob(String replicationId) {
        super(replicationId);
    }

    @Override
    public DetachSourceResponse execute(JobExecution<DetachSourceResponse> jobExecution) {
        log.debug("Detaching replication {}", replicationId);

        VcVm vm = sourceReplicationRepo.getReplicatedVm(replicationId);

        // The check throws SyncInProgressException before any state is touched, so a refused
        // detach leaves the replication intact.
        if (vm.offlineSyncOngoing) {
            log.error("There's an offline sync running. Aborting detach.");
            throw new SyncInProgressException(replicationId);
        }

        // The disk set is read before removeSourceReplication is called, and the response is built
        // from this snapshot.
        Set<UUID> disks = sourceReplicationRepo.getReplicatedDisks(replicationId);

        // Remove from internal state.
        log.debug("Removing replication from internal state: {}", replicationId);
        removeSourceReplication();

        // Copying into a new HashSet keeps the response from sharing the set instance returned by
        // the repository.
        return new DetachSourceResponse(new HashSet<>(disks));
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("detachSource", "replication", replicationId);
    }
}
