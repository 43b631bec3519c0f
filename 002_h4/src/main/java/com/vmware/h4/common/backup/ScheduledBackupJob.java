/*
 * Produces a scheduled backup and ships it to a remote file server, all under one shared lock. The
 * backup runs as a child job, and its BackupInfo is uploaded with a bounded number of delayed
 * retries. After a successful upload, the stored backups returned for the retention count are
 * deleted remotely and from the repository. Every path ends in removeLocalBackup, which either
 * returns a ScheduledBackupInfo with the remote path or fails with the converted upload error.
 * Subclasses supply the child-job factories, the thread configurers and the scheduler used for
 * retry delays. onCompleted releases the lock.
 */
package com.vmware.h4.common.backup;

import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.ScheduledBackupInfo;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.exceptions.common.FailedToDeleteBackupException;
import com.vmware.h4.exceptions.common.backup.FailedToDeleteRemoteFileException;
import com.vmware.h4.exceptions.common.backup.UnableToObtainScheduledBackupJobLockException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.SuspendableJob;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class ScheduledBackupJob implements SuspendableJob<ScheduledBackupInfo>,
                                                    JobListener<ScheduledBackupInfo> {

    private static final Logger log = LoggerFactory.getLogger(ScheduledBackupJob.class);


    @Autowired
    protected BackupRepo backupRepo;

    @Autowired
    protected JobEngine jobEngine;

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected ExceptionConversionService exceptionConverter;

    @Autowired
    protected LockManager lockManager;

    @Value("${backup.transfer.timeout:10}")
    protected long backupTransferTimeoutInMinutes;

    @Value("${scheduled.backup.job.lock.timeout:300000}")
    protected long lockTimeoutInMillis;

    @Value("${backup.transfer.retry.distance:30000}")
    protected long uploadRetryDistanceInMillis;

    @Value("${backup.transfer.retry.count:5}")
    protected int uploadRetryCount;

    protected JobLock jobLock;

    /**
     * Every instance uses this same lock name, so concurrent scheduled backup jobs contend for one
     * lock.
     */
    protected final String LOCK_ID = "scheduled_backup_job";

    /**
     * Generated at construction and passed to mkBackupJob, so getWorkflowInfo can report the id
     * before the backup exists.
     */
    protected UUID backupId = UUID.randomUUID();

    protected final BackupScheduleSpec backupScheduleSpec;

    protected final FileServerSpec fileServerSpec;

    protected abstract BackupJob mkBackupJob(final UUID backupId);

    protected abstract FileUploadDeleteJob mkUploadJob(final FileServerSpec serverSpec,
                                                       final String localPath,
                                                       final String resourceId);
    protected abstract FileUploadDeleteJob mkDeleteJob(final FileServerSpec serverSpec,
                                                       final String filename,
                                                       final String resourceId);

    protected abstract BackupRemovalJob mkBackupRemovalJob(UUID backupId, boolean keepDbRecord);

    /**
     * These configurers are used for the lock and for the remote-delete child jobs; the parent
     * list is passed only to childJobs in removeRemoteBackups.
     */
    protected abstract List<Class<? extends ThreadConfigurer<?>>> threadConfigurers();

    protected abstract List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers();
    protected abstract ScheduledExecutorService scheduler();

    public ScheduledBackupJob(final BackupScheduleSpec backupScheduleSpec) {
        this.backupScheduleSpec = backupScheduleSpec;
        // Built once from the schedule spec and reused for upload, remote deletion and building
        // the returned remote path.
        this.fileServerSpec = new FileServerSpec(backupScheduleSpec.fileServerUrl,
                                                 backupScheduleSpec.fileServerUsername,
                                                 backupScheduleSpec.fileServerPassword,
                                                 backupScheduleSpec.fileServerAuthentication);
    }

    @Override
    public ScheduledBackupInfo execute(final JobExecution<ScheduledBackupInfo> jobExecution) {
        log.debug("Obtaining lock: {}", LOCK_ID);
        jobLock = new JobLock(jobEngine, lockManager, threadConfigurers());
        // When the lock cannot be obtained within lockTimeoutInMillis, the supplied constructor
        // reference is used to create the failure exception instead of running the backup.
        return jobLock.lock(LOCK_ID,
                            lockTimeoutInMillis,
                            jobExecution.task.id.toString(),
                            jobExecution, unused -> {
            log.info("Generating scheduled backup {}", backupId);
            BackupJob backupJob = mkBackupJob(backupId);

            // The BackupInfo produced by the backup child job is handed to uploadBackup with the
            // full uploadRetryCount budget.
            return childJob(backupJob, jobExecution, 1, 30,
                            backupInfo -> uploadBackup(jobExecution, backupInfo, uploadRetryCount),
                            jobEngine);
        }, UnableToObtainScheduledBackupJobLockException::new);
    }

    /**
     * remainingAttempts counts the attempts left including this one. With uploadRetryCount 5,
     * calls run with 5, 4, 3, 2 and 1. A failure at 1 passes 0 to a retry method, which then goes
     * to clean-up, so there are five attempts in all.
     */
    protected ScheduledBackupInfo uploadBackup(final JobExecution<ScheduledBackupInfo> jobExecution,
                                               final BackupInfo backupInfo,
                                               final int remainingAttempts) {
        log.info("Uploading backup {}", backupInfo.id);
        try {
            Job<Void> uploadJob = mkUploadJob(fileServerSpec,
                                              backupService.getBackupPath(backupInfo.id,
                                                                          backupInfo.generatedOn)
                                                           .toString(),
                                              backupInfo.id.toString());
            // An upload failure goes to retryUploadTask with one attempt fewer, and a successful
            // upload continues to remote pruning.
            return childJob(uploadJob, jobExecution, 40, 60,
                            failedToUploadEx -> retryUploadTask(jobExecution, backupInfo,
                                                                failedToUploadEx,
                                                                remainingAttempts - 1),
                            result -> removeRemoteBackups(jobExecution, backupInfo),
                            jobEngine);
        } catch (SuspendExecution se) {
            // SuspendExecution is an Exception too, so it must be rethrown here; otherwise the
            // catch below would count an engine suspension as a failed upload attempt.
            throw se;
        } catch (Exception e) {
            // Failures thrown while building the path or the upload job take the value-returning
            // retry path instead of the callback one.
            return retryUpload(jobExecution, backupInfo, e, remainingAttempts - 1);
        }
    }

    /**
     * Used from code that must return a result. A SuspendExecution from resumeLater is not caught
     * here and propagates to the caller. The null return is reached only if resumeLater returns
     * normally.
     */
    protected ScheduledBackupInfo retryUpload(final JobExecution<ScheduledBackupInfo> jobExecution,
                                              final BackupInfo backupInfo,
                                              final Exception failedToUploadEx,
                                              final int remainingAttempts) {
        if (remainingAttempts > 0) {
            if (log.isTraceEnabled()) {
                log.trace("Retrying upload of backup {} to {}. {} retries left.",
                          backupInfo.id, fileServerSpec.url,
                          remainingAttempts);
            }
            jobEngine.resumeLater(scheduler(),
                                  uploadRetryDistanceInMillis,
                                  jobExecution, unused ->
                                  uploadBackup(jobExecution, backupInfo,
                                               remainingAttempts));
            return null;
        } else {
            log.error("Failed to upload backup {} to {} in {} attempts. Proceeding with clean-up.",
                      backupInfo.id, fileServerSpec.url, uploadRetryCount);
            // The upload exception is passed along so that removeLocalBackup ends the job with
            // that error after cleaning up.
            return removeLocalBackup(jobExecution, backupInfo, failedToUploadEx, false);
        }
    }

    /**
     * Used from the failure callback, which returns nothing, so the job is continued through
     * resume or resumeLater rather than through a return value.
     */
    protected void retryUploadTask(final JobExecution<ScheduledBackupInfo> jobExecution,
                                   final BackupInfo backupInfo,
                                   final Exception failedToUploadEx,
                                   final int remainingAttempts) {
        if (remainingAttempts > 0) {
            if (log.isTraceEnabled()) {
                log.trace("Retrying upload of backup {} to {}. {} retries left.",
                          backupInfo.id, fileServerSpec.url,
                          remainingAttempts);
            }
            try {
                jobEngine.resumeLater(scheduler(),
                                      uploadRetryDistanceInMillis,
                                      jobExecution, unused ->
                    uploadBackup(jobExecution, backupInfo,
                                 remainingAttempts));
            } catch (SuspendExecution se) {
                // The suspension is swallowed because this void callback has no caller that
                // expects it.
                return;
            }
        } else {
            log.error("Failed to upload backup {} to {} in {} attempts. Proceeding with clean-up.",
                      backupInfo.id, fileServerSpec.url, uploadRetryCount);
            // With no attempts left, the job resumes into local clean-up carrying the upload
            // exception, which then fails the job.
            jobEngine.resume(jobExecution, unused ->
                removeLocalBackup(jobExecution, backupInfo, failedToUploadEx, false));
        }
    }

    protected ScheduledBackupInfo removeRemoteBackups(final JobExecution<ScheduledBackupInfo> jobExecution,
                                                      final BackupInfo backupInfo) {
        // A retention of 0 skips remote pruning. Only here is local removal called with
        // keepDbRecord false; the other success paths pass true.
        if (backupScheduleSpec.fileServerRetention == 0) {
            return removeLocalBackup(jobExecution, backupInfo, null, false);
        }
        List<BackupInfo> backupsToRemove = backupRepo.findAllScheduledExcludingLastN(backupScheduleSpec.fileServerRetention);
        // The filenames are computed up front because the completion callback must map a failed
        // delete task's resourceId back to its filename for the warning.
        Map<UUID, String> backupIdToBackupFilename = new HashMap<>();
        for (BackupInfo b : backupsToRemove) {
            backupIdToBackupFilename.put(b.id, backupService.getBackupFilenameWithExtension(b.generatedOn));
        }

        List<Job<Void>> childJobs = backupsToRemove.stream()
                                                   .map(b -> mkDeleteJob(fileServerSpec, backupIdToBackupFilename.get(b.id), b.id.toString()))
                                                   .collect(Collectors.toList());

        // Nothing to prune, so the job goes straight to local clean-up and keeps the DB record.
        if (childJobs.isEmpty()) {
            log.debug("No remote backups to remove.");
            return removeLocalBackup(jobExecution, backupInfo, null, true);
        }

        List<UUID> backupIdsToRemoveFromDb = backupsToRemove.stream()
                                                            .map(b -> b.id)
                                                            .collect(Collectors.toList());

        // The first callback receives the succeeded and failed task lists. It deletes all the
        // selected DB records, including those whose remote delete failed, and turns each failure
        // into a warning instead of failing the job. The second callback takes the same DB and
        // local steps but returns the result directly.
        return childJobs(jobExecution, 70, 80, childJobs,
                         (je, succeededTasks, failedTasks) -> {
            backupRepo.deleteAllById(backupIdsToRemoveFromDb);
            for (Task<Void> failedTask : failedTasks) {
                // This relies on the resourceId given to mkDeleteJob, the backup id as a string,
                // coming back as the task's workflowInfo.resourceId.
                String path = backupIdToBackupFilename.get(UUID.fromString(failedTask.workflowInfo.resourceId));
                jobExecution.onWarning(new FailedToDeleteRemoteFileException(path),
                                       failedTask.getError());
            }
            jobEngine.resume(jobExecution, unused ->
                    removeLocalBackup(jobExecution, backupInfo, null, true));
        }, unused -> {
            backupRepo.deleteAllById(backupIdsToRemoveFromDb);
            return removeLocalBackup(jobExecution, backupInfo, null, true);
        }, jobEngine,
                threadConfigurers(), parentThreadConfigurers());
    }

    protected ScheduledBackupInfo removeLocalBackup(final JobExecution<ScheduledBackupInfo> jobExecution,
                                                    final BackupInfo backupInfo,
                                                    final Exception failedToUploadEx,
                                                    final boolean keepDbRecord) {
        log.info("Attempting to clean-up backup {}", backupInfo.id);

        Job<Void> removeJob = mkBackupRemovalJob(backupInfo.id, keepDbRecord);
        String backupFilename = backupService.getBackupFilenameWithExtension(backupInfo.generatedOn);
        // Joins with exactly one slash: a url without a trailing slash gets one inserted before
        // the filename, and a url ending in a slash is used as is.
        String remoteFilePath = (fileServerSpec.url.endsWith("/")) ? fileServerSpec.url + backupFilename :
                                                                     fileServerSpec.url + "/" + backupFilename;

        // There are four outcomes. Clean-up failed after a good upload: a warning, then success
        // with the remote path. Clean-up failed after a failed upload: the job fails with the
        // converted upload error. Clean-up succeeded after a good upload: the info is returned.
        // Clean-up succeeded after a failed upload: the converted error is thrown.
        return childJob(removeJob, jobExecution, 90, 99,
                        failedToRemoveBackupEx -> {
            log.warn("Failed to clean-up backup {}", backupInfo.id);
            jobExecution.onWarning(new FailedToDeleteBackupException(),
                                   failedToRemoveBackupEx);
            if (failedToUploadEx == null) {
                jobEngine.resume(jobExecution, je -> new ScheduledBackupInfo(backupInfo, remoteFilePath));
            } else {
                jobExecution.onFail(exceptionConverter.convert(failedToUploadEx));
            }
        },
                        result -> {
            if (failedToUploadEx == null) {
                return new ScheduledBackupInfo(backupInfo, remoteFilePath);
            } else {
                throw exceptionConverter.convert(failedToUploadEx);
            }
        }, jobEngine);
    }

    @Override
    public void onCompleted(Task<ScheduledBackupInfo> completedTask) {
        // jobLock is set only when execute runs, so it is null if execute never ran.
        if (jobLock != null) {
            jobLock.releaseLock();
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The resource id is the pre-generated backupId, the same id passed to mkBackupJob.
        return new WorkflowInfo("scheduledBackup",
                                "backup", backupId.toString());
    }
}
