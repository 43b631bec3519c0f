/*
 * Sends new recovery settings for a replication to its destination replicator and makes the
 * settings reported back by that replicator's task the job's result. The update is started as a
 * replicator task and given to nextStep at progress 99 with a continuation that returns the task
 * result unchanged; the job takes no replication lock.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update recovery settings.
 *
 */
public class UpdateRecoverySettingsJob extends BaseReplicationJob implements Job<RecoverySettings>, JobListener<RecoverySettings> {

    private static final Logger log = LoggerFactory.getLogger(UpdateRecoverySettingsJob.class);
    protected final ReplicationInfo replication;
    protected final RecoverySettings recoverySettings;

    public UpdateRecoverySettingsJob(ReplicationInfo replication, RecoverySettings recoverySettings) {
        this.replication = replication;
        this.recoverySettings = recoverySettings;
    }

    @Override
    public RecoverySettings execute(JobExecution<RecoverySettings> execution) {
        execution.onProgress(0);
        log.info("Updating recovery settings of replication {} to {}", replication.id, recoverySettings);
        // The destination replicator is looked up by instance id directly; Optional.get throws
        // NoSuchElementException when no replicator with that id is registered.
        ReplicatorInfo dstReplicator = replicatorRepo.findByInstanceId(replication.settings.destinationLocation.replicatorId).get();
        ApiTask<RecoverySettings> task;
        // The client is closed once the update task has been started; nextStep follows the task by
        // its id on the destination replicator.
        try (ReplicatorClient client = replicatorConnector.acquire(dstReplicator)) {
            task = client.updateRecoverySettings(replication.id, recoverySettings);
        }
        return nextStep(execution, task, dstReplicator.id, 99, (RecoverySettings result) -> result);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("updateRecoverySettings", "replication", replication.id);
    }
}
