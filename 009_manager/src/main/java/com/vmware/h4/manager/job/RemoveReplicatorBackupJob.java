/*
 * Deletes one backup from a given replicator and waits on the replicator's task. execute opens a
 * client only long enough to send the delete, then passes the returned task to nextStep. On
 * success it logs and yields null. On failure it logs, records a warning on the execution and
 * resumes it with a null result instead of passing the error on.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveReplicatorBackupJob extends SuspendableJob implements com.vmware.h4.jobengine.SuspendableJob<Void> {

    private static final Logger log = LoggerFactory.getLogger(RemoveReplicatorBackupJob.class);
    private final UUID backupId;
    private final ReplicatorInfo replicator;


    public RemoveReplicatorBackupJob(UUID backupId, ReplicatorInfo replicator) {
        this.backupId = backupId;
        this.replicator = replicator;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        ApiTask<Void> task;
        // The client is closed as soon as the delete request returns. The remote task is tracked
        // afterwards through nextStep and does not need the client.
        try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
            task = client.deleteBackup(backupId);
        }
        return nextStep(jobExecution, task, replicator.id, 95,
                unused -> {
                    log.info("Removed backup {} from replicator {}", backupId, replicator.id);
                    return null;
                },
                e -> {
                    // The message has two placeholders for backupId and replicator id. SLF4J
                    // treats the trailing exception as the throwable and logs its stack trace.
                    log.warn("Could not delete {} backup from replicator: {}", backupId, replicator.id, e);
                    jobExecution.onWarning(e, e);
                    jobEngine.resume(jobExecution, unused -> null);
                });
    }

    public WorkflowInfo getWorkflowInfo() {
        // The workflow is tied to the backup by its id.
        return new WorkflowInfo("removeDependent", "backup", backupId.toString(), true, null);
    }
}
