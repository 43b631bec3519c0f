/*
 * Removes the copies of a backup that other services hold, first on the tunnel and then on the
 * manager. The tunnel step blocks while it polls its delete task. The manager step runs as a child
 * job whose progress maps into the 40–80 range. A failure in either step only records a
 * FailedToDeleteDependentBackupException warning, so finishCleanup is reached on both the error
 * and the success path of the manager child job.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.common.backup.BackupRemovalJob;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToDeleteDependentBackupException;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.TNexusClient;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The C4-specific BackupRemovalJob implementation.
 */
public class CloudBackupRemovalJob extends BackupRemovalJob {
    private static final Logger log = LoggerFactory.getLogger(CloudBackupRemovalJob.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected ManagerConnector managerConnector;
    @Autowired
    protected TunnelConnector tunnelConnector;
    @Autowired
    protected JobFactory jobFactory;
    @Autowired
    protected JobEngine jobEngine;

    /**
     * Upper bound, in milliseconds, on the wait for the tunnel delete task; 1800000 ms is 30
     * minutes when the property is unset.
     */
    @Value("${tunnel.backup.timeout:1800000}")
    protected long timeout;

    private final TaskPoller taskPoller = new TaskPoller();

    public CloudBackupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        super(backupId, isPrivate, keepDbRecord);
    }

    @Override
    protected void deleteDependentBackups(JobExecution<Void> jobExecution) {
        // Runs to completion or to its timeout before the manager child job starts, so progress 30
        // is reported only after the tunnel step has ended.
        removeTunnelBackup(jobExecution);
        jobExecution.onProgress(30);

        childJob(
            jobFactory.mkRemoveManagerBackupJob(backupId),
            jobExecution,
            40,
            80,
            // on error
            e -> {
                log.warn("Failed to remove backup {} from the manager service.", backupId, e);
                jobExecution.onWarning(new FailedToDeleteDependentBackupException(), e);
                // The job is resumed through the engine so that cleanup still runs after the
                // manager failure, as it does on the success callback below.
                jobEngine.resume(jobExecution, v -> finishCleanup(jobExecution));
            },
            // on success
            v -> finishCleanup(jobExecution),
            jobEngine
        );
    }

    protected void removeTunnelBackup(JobExecution<Void> jobExecution) {
        // With tunneling disabled the tunnel copy is left alone and no warning is recorded.
        if (runtimeConfig.isTunnelingEnabled()) {
            try (TNexusClient tunnel = tunnelConnector.acquire()) {
                ApiTask<Void> task = tunnel.deleteBackup(backupId);
                // Blocks until the tunnel task ends, touching the execution from the poll callback
                // so the job shows activity during a long wait; timeout bounds the wait.
                task = taskPoller.waitForTask(tunnel.task, task.id, t -> jobExecution.touch(), null, Void.class, 100L, timeout);
                if (task.isFailed()) {
                    log.warn("Failed to delete backup from tunnel due to {}", task.getError());
                    jobExecution.onWarning(new FailedToDeleteDependentBackupException(), null);
                }
            } catch (Exception e) {
                log.warn("Could not delete backup from tunnel", e);
                jobExecution.onWarning(new FailedToDeleteDependentBackupException(), e);
            }
        }
    }

}
