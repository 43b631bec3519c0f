/*
 * Deletes one backup from the manager as a suspendable job. It asks an admin manager client to
 * delete the backup and gets back a task, and any error in that call is logged and rethrown at
 * once as FailedToDeleteBackupException. The task is then handed to nextStep with callbacks that
 * log success or mark the execution failed.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.exceptions.common.FailedToDeleteBackupException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendableJob;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveManagerBackupJob extends C4BaseJob implements SuspendableJob<Void> {
    private static final Logger log = LoggerFactory.getLogger(RemoveManagerBackupJob.class);

    protected final UUID backupId;

    public RemoveManagerBackupJob(UUID backupId) {
        super();
        this.backupId = backupId;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        ApiTask<Void> task;

        // Try-with-resources closes the client once the request is issued, while the returned task
        // is followed after that by nextStep.
        try (ManagerClient client = managerConnector.acquireAdmin()) {
            task = client.deleteBackup(backupId);
        } catch (Exception e) {
            log.warn("Failed to delete backup {} from manager", backupId, e);
            throw new FailedToDeleteBackupException();
        }

        // The success callback returns null as the Void result. The error callback reports failure
        // through jobExecution.onFail instead of throwing.
        return nextStep(jobExecution, task, 95, (ReplicationListener.NextStep) unused -> {
            log.info("Removed backup {} from manager", backupId);
            return null;
        }, (ReplicationListener.OnError) error -> {
            log.warn("Could not delete backup {} from manager", backupId, error);
            jobExecution.onFail(new FailedToDeleteBackupException());
        });
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("removeDependent", "backup", backupId.toString(), true, null);
    }
}
