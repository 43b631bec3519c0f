/*
 * Tears down a cold migration under the same lock name that StartColdMigrationJob uses, and goes
 * ahead without the lock if it cannot be obtained. It loads the migration, clears its sync monitor
 * and, unless h4dm cleanup is skipped, asks h4dm to stop the migration and waits for that task. It
 * then deletes the local record and, unless the migration is already recovered, its independent
 * disk. The force flag, or an EntityNotFound fault from h4dm, lets local cleanup proceed past h4dm
 * failures.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.replication.ColdMigrationSyncManager;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4dm.client.H4dmClient;
import com.vmware.h4dm.client.fault.EntityNotFound;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StopColdMigrationJob extends H4dmBaseJob<Void> {

    private static final Logger log = LoggerFactory.getLogger(StopColdMigrationJob.class);

    @Autowired
    protected ColdMigrationSyncManager coldMigrationSyncManager;

    /**
     * Identifies the migration record, the lock name and the h4dm migration to stop.
     */
    protected final UUID migrationId;
    /**
     * When true, any h4dm stop failure is downgraded so local cleanup still happens.
     */
    protected final boolean force;
    protected final boolean skipH4dmCleanup;
    /**
     * When null, the shared h4dm connector is used; otherwise a non-cached connection is opened to
     * the given h4dm.
     */
    protected final H4dmInfo h4dmInfo;

    public StopColdMigrationJob(UUID migrationId, boolean force,
            boolean skipH4dmCleanup, H4dmInfo h4dmInfo) {
        this.migrationId = migrationId;
        this.force = force;
        this.skipH4dmCleanup = skipH4dmCleanup;
        this.h4dmInfo = h4dmInfo;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.debug("Stopping cold migration {}", migrationId);
        jobLock = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
        // The second callback runs when the lock is not obtained; it logs and resumes straight
        // into onLock, so a stop is never blocked by a held lock.
        return jobLock.lock(StartColdMigrationJob.COLD_MIGRATION_PREFIX +
                migrationId.toString(), defaultLockTimeout,
                jobExecution.task.id.toString(), jobExecution, unused -> onLock(jobExecution), () -> {
            log.warn("Couldn't obtain lock for cold migration {}, proceeding anyway..", migrationId);
            jobEngine.resume(jobExecution, je -> onLock(jobExecution));
        });
    }

    protected Void onLock(JobExecution<Void> jobExecution) {
        final ColdMigrationInfo migrationInfo = migrationService.getMigration(migrationId);
        jobExecution.onProgress(10);
        // The sync monitor is cleared before any deletion.
        coldMigrationSyncManager.clearMonitor(migrationId);
        // With skipH4dmCleanup the h4dm side is left alone and only the local record and disk are
        // removed.
        return skipH4dmCleanup
                ? deleteMigration(jobExecution, migrationInfo)
                : deleteH4dmMigration(jobExecution, migrationInfo);
    }

    protected Void deleteH4dmMigration(JobExecution<Void> jobExecution, ColdMigrationInfo migrationInfo) {
        final UUID stopTaskId;
        try {
            if (h4dmInfo == null) {
                try (H4dmClient client = h4dmConnector.acquire()) {
                    stopTaskId = client.cold_mig_stop(migrationId).id;
                }
            } else {
                try (H4dmClient client = h4dmConnector.acquireNonCached(h4dmInfo)) {
                    stopTaskId = client.cold_mig_stop(migrationId).id;
                }
            }
        } catch (Exception e) {
            // A failure to submit the stop falls through to local cleanup when force is set or the
            // fault is an EntityNotFound or a subclass of it; any other exception is rethrown and
            // fails the job.
            if (force || EntityNotFound.class.isAssignableFrom(e.getClass())) {
                log.warn("Failed to delete h4dm cold migration {}, resuming with clean-up of the c4 entity",
                        migrationInfo.id, e);
                return deleteMigration(jobExecution, migrationInfo);
            }
            throw e;
        }

        // Waits for the h4dm stop task with progress 90, then deletes locally.
        return nextStep(jobExecution, stopTaskId, 90, unused ->
                deleteMigration(jobExecution, migrationInfo), e -> {
                    // The same force-or-not-found rule applies when the stop task fails. In that
                    // case a warning is recorded and deletion resumes through the job engine;
                    // otherwise the job fails and the record is kept.
                    if (force || EntityNotFound.class.isAssignableFrom(e.getClass())) {
                        log.warn("Stop of h4dm cold migration {} has failed, resuming with clean-up of the c4 entity",
                                migrationInfo.id, e);
                        jobExecution.onWarning(e, null);
                        jobEngine.resume(jobExecution, je -> deleteMigration(jobExecution, migrationInfo));
                        return;
                    }
                    log.error("Stop of cold migration {} has failed", migrationInfo.id, e);
                    jobExecution.onFail(e);
                });
    }

    /**
     * The record is deleted first. The independent disk is deleted only if isAlreadyRecovered is
     * false, and its completion callback yields null.
     */
    protected Void deleteMigration(JobExecution<Void> jobExecution, ColdMigrationInfo migrationInfo) {
        // Remove migration
        migrationRepo.delete(migrationId);

        return isAlreadyRecovered(migrationInfo) ? null
                : deleteIndependentDisk(jobExecution, migrationId, () -> null);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Describes this job as the "stop" workflow of a cold migration, with no machine name.
        return new WorkflowInfo("stop", "coldMigration", migrationId.toString(), null);
    }

}
