/*
 * Removes the uplink port of one autonomous edge through AutonomousEdgeNetworkService and produces
 * no value.
 */
package com.vmware.h4.replicator.job.onprem;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.replication.SuspendableJob;
import com.vmware.h4.replicator.services.onprem.AutonomousEdgeNetworkService;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteAutoEdgeUplinkPortJob extends SuspendableJob<Void> {

    private static final Logger log = LoggerFactory.getLogger(DeleteAutoEdgeUplinkPortJob.class);
    private final UUID id;

    @Autowired
    private AutonomousEdgeNetworkService autonomousEdgeNetworkService;

    public DeleteAutoEdgeUplinkPortJob(final UUID id) {
        this.id = id;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.info("Deleting edge {} uplink port", id);
        // Nothing here catches a failure from deleteUplinkPort, so it leaves execute as thrown.
        autonomousEdgeNetworkService.deleteUplinkPort(id, jobExecution);
        // A Job<Void> has no value to give, so it returns null.
        return null;
    }

    public WorkflowInfo getWorkflowInfo() {
        // Same form as the uplink configure job; only the workflow name differs.
        return new WorkflowInfo("deleteAutonomousEdgeUplinkPort", "edge", id.toString());
    }
}
