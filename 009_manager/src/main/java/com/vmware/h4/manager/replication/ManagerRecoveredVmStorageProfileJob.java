/*
 * Moves an already recovered VM to a new datastore and storage profile by asking the replication's
 * destination replicator to do it. execute looks up that replicator from the replication settings
 * and starts the change under the current owner. It then lets the job engine follow the returned
 * remote task; the job yields no value.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.job.SuspendableJob;
import com.vmware.h4.replicator.api.replication.destination.RecoveryStorageProfileSettings;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerRecoveredVmStorageProfileJob extends SuspendableJob implements Job<Void> {
    private static final Logger log = LoggerFactory
            .getLogger(ManagerRecoveredVmStorageProfileJob.class);

    protected final ReplicationInfo replicationInfo;
    protected final RecoveryStorageProfileSettings storageProfileSettings;

    public ManagerRecoveredVmStorageProfileJob(
            ReplicationInfo replicationInfo,
            RecoveryStorageProfileSettings storageProfileSettings) {
        this.replicationInfo = replicationInfo;
        this.storageProfileSettings = storageProfileSettings;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        // Requires destination state with recovery info on the replication; the VM id is used only
        // for this log line.
        String vmId = replicationInfo.destinationState.recoveryInfo.vmId;
        log.info("Moving VM '{}' to datastore '{}', storage profile '{}'",
                vmId, storageProfileSettings.datastoreId, storageProfileSettings.storageProfileId);

        ReplicatorInfo destReplicator =
                findReplicator(replicationInfo.settings.destinationLocation.replicatorId);
        // The client is released once the task has started; nextStep follows it with 90 as the
        // progress value and maps its result to null.
        try (ReplicatorClient r = replicatorConnector.acquire(destReplicator)) {
            ApiTask<Void> changeStorageProfileTask = r.recoveredVmChangeStorageProfile(
                replicationInfo.id, storageProfileSettings, currentOwner());
            return nextStep(jobExecution, changeStorageProfileTask, destReplicator.id, 90,
                    result -> null);
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(
                "recoveredVmStorageProfile",
                "replication",
                replicationInfo.id);
    }
}
