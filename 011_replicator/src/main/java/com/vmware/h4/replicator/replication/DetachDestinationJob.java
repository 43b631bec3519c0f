/*
 * Unconfigures a destination replication in the HBR server and returns the detached replication
 * read from the repository. The main group is unconfigured first as an HBR task, waited on up to
 * progress 50. Its continuation unconfigures the archive group, but only when the replication has
 * archive settings, and waits up to 90. A group missing from HBR (ManagedObjectNotFound) is
 * treated as already unconfigured and the flow carries on. A GroupFault is converted and thrown.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.fault.GroupFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * - Unconfigures group in HBR server
 */
public class DetachDestinationJob extends SuspendableJob<DetachedReplication> {
    private static final Logger log = LoggerFactory.getLogger(DetachDestinationJob.class);

    /**
     * The id is used for the repository lookups, for locating both HBR groups, and in the workflow
     * info.
     */
    public final String replicationId;

    @Autowired
    protected DestinationReplicationRepo replicationRepo;

    @Autowired
    protected HbrConnector hbrConnector;

    @Autowired
    protected HbrUtil hbrUtil;

    @Autowired
    protected ExceptionConversionService exceptionConverter;

    public DetachDestinationJob(String replicationId) {
        this.replicationId = replicationId;
    }

    @Override
    public DetachedReplication execute(JobExecution<DetachedReplication> jobExecution) {
        // The loaded replication is used here only for its id in the warning log.
        DestinationReplication replication = replicationRepo.findById(replicationId);
        try {
            // The HBR connection is closed before either catch below runs, because the
            // try-with-resources sits inside the outer try.
            try (VlsiConnection hbrConn = hbrConnector.acquire()) {
                ReplicationGroup group = hbrUtil.group(hbrConn, replicationId);
                ManagedObjectReference task = group.unconfigure();
                // The archive step runs as the continuation of the main task and opens its own HBR
                // connection.
                return waitForHbrTaskAndResume(task, jobExecution, 50, (sync) -> {
                    return unconfigureArchivalGroup(jobExecution);
                });
            }
        } catch (ManagedObjectNotFound monf) {
            // A missing main group counts as already detached. The archive group is still
            // unconfigured here.
            log.warn("No group found for replication {}. "
                    + "Assuming it has already been detached (unconfigured).", replication.id);
            return unconfigureArchivalGroup(jobExecution);
        } catch (GroupFault e) {
            log.error("Unable to detach (unconfigure) replication from HBR.");
            // Unlike the source-side jobs, no fallback exception is given to the converter.
            throw exceptionConverter.convert(e);
        }
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("detachDestination", "replication", replicationId);
    }

    private DetachedReplication unconfigureArchivalGroup(
        JobExecution<DetachedReplication> jobExecution
        ) {

        DestinationReplicationInfo destinationReplicationInfo =
            replicationRepo.getDestinationReplicationInfo(replicationId);
        // Without archive settings there is no archive group, so the detached record is returned
        // directly.
        if (destinationReplicationInfo.archiveSettings != null) {
            try {
                try (VlsiConnection hbrConn = hbrConnector.acquire()) {
                    // The archive group is found by the replication id; HbrUtil.toArchiveGroupId
                    // gives the group id shown in the warning log.
                    ReplicationGroup group = hbrUtil.archiveGroup(hbrConn, replicationId);
                    ManagedObjectReference task = group.unconfigure();
                    // The detached record is read only after the archive unconfigure task has been
                    // waited on.
                    return waitForHbrTaskAndResume(task, jobExecution, 90, (sync) -> {
                        return replicationRepo.getDetachedReplication(replicationId);
                    });
                }
            } catch (ManagedObjectNotFound monf) {
                log.warn("No archive group found {}. "
                        + "Assuming it has already been detached (unconfigured).",
                    HbrUtil.toArchiveGroupId(replicationId));
            } catch (GroupFault e) {
                log.error("Unable to detach (unconfigure) archive group from HBR.");
                throw exceptionConverter.convert(e);
            }
        }

        // Reached when there are no archive settings or the archive group is already gone; both
        // cases return the same record.
        return replicationRepo.getDetachedReplication(replicationId);
    }
}
