/*
 * Takes a replicator out of maintenance mode. Under the maintenance-mode lock it clears the flag
 * locally, asks remote peer managers to do the same when the replicator belongs to this site in a
 * provider V2V deployment, and waits for their tasks. Unlike entering, no replications are moved,
 * and the flag is cleared even if it is already clear.
 */
package com.vmware.h4.manager.replicator;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.model.ReplicatorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExitMaintenanceModeJob extends BaseMaintenanceModJob {

    private static final Logger log = LoggerFactory.getLogger(ExitMaintenanceModeJob.class);

    public ExitMaintenanceModeJob(UUID replicatorId) {
        super(replicatorId);
    }

    @Override
    protected ReplicatorInfo onLock(final JobExecution<ReplicatorInfo> jobExecution) {
        log.debug("Exiting maintenance mode for replicator {}", replicatorId);
        final ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);
        replicatorService.setMaintenanceMode(replicatorId, false);

        final List<H4ApiTask<ReplicatorInfo>> peerTasks = new ArrayList<>();

        if (runtimeConfig.isV2V() && runtimeConfig.isProviderDeployment()
                && runtimeConfig.isLocalSite(replicator.site)) {
            peerTasks.addAll(triggerMaintenanceModeChangeForPeers(jobExecution, peer -> peer.replicatorExitMaintenanceMode(replicatorId)));
        }

        // With no peer tasks it returns at once. Otherwise the job suspends until the peers
        // finish.
        return peerTasks.isEmpty() ? replicatorRepo.getByInstanceId(replicatorId)
                : waitPeerTasks(jobExecution, peerTasks);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("exitMaintenance", ServiceType.REPLICATOR.name(), replicatorId.toString());
    }
}
