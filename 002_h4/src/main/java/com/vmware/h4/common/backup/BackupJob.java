/*
 * Base job that creates one backup under a "backup" lock. execute takes the lock through JobLock
 * and hands over onLock as the work to run. onLock checks the user quota and free disk space, lets
 * the subclass gather dependent backups, and then generateBackup writes the backup file, hashes it
 * and records it in the repository. onCompleted releases the lock, and onFail runs the subclass's
 * removal job. Progress is reported in steps from 0 to 95.
 */
package com.vmware.h4.common.backup;

import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.diagnostics.BaseDiagnosticsService;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.exceptions.common.BackupQuotaExceededException;
import com.vmware.h4.exceptions.common.FailedToGatherDependentBackupsException;
import com.vmware.h4.exceptions.common.InsufficientDiskSpaceException;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.SuspendableJob;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.util.HashUtil;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public abstract class BackupJob implements SuspendableJob<BackupInfo>, JobListener<BackupInfo> {
    private static final Logger log = LoggerFactory.getLogger(BackupJob.class);

    protected final UUID backupId;
    protected final String password;
    protected final boolean isScheduled;
    protected final boolean isPrivate;

    @Autowired
    @Qualifier("secureHashUtil")
    protected HashUtil hashUtil;

    @Autowired
    protected BackupRepo backupRepo;

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected BaseDiagnosticsService diagnosticsService;

    @Autowired
    protected ExceptionConversionService exceptionConverter;

    @Autowired
    protected JobEngine jobEngine;

    @Autowired
    protected LockManager lockManager;

    @Value("${default.lock.timeout:120000}")
    protected long defaultLockTimeout;

    /**
     * Limit on user-triggered backups, checked only for jobs that are not scheduled.
     */
    @Value("${backup.quota:24}")
    protected long backupQuota;

    /**
     * Minimum usable disk space, in whole percent. onLock reads it through
     * getRequiredFreeSpacePercent, so subclasses can change the threshold.
     */
    @Value("${backup.free.space.percent:35}")
    protected int requiredFreeSpacePercent;

    /**
     * Null until execute runs, which is why onCompleted checks it before releasing.
     */
    protected JobLock backupJobLock;

    public BackupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
        this.backupId = backupId;
        this.password = password;
        this.isScheduled = isScheduled;
        this.isPrivate = isPrivate;
    }

    @Override
    public BackupInfo execute(JobExecution<BackupInfo> jobExecution) {
        log.info("Starting backup with id {}", backupId);
        jobExecution.onProgress(0);

        // A new JobLock is made on each run and kept in the field for onCompleted. onLock is
        // handed over as the callback for the "backup" lock, together with this task's id.
        backupJobLock = new JobLock(jobEngine, lockManager, backupService.threadConfigurers());
        return backupJobLock.lock("backup", defaultLockTimeout, jobExecution.task.id.toString(),
                jobExecution, this::onLock);
    }

    protected BackupInfo onLock(JobExecution<BackupInfo> jobExecution) {
        long backupCount = backupRepo.countTriggeredByUser();

        // Only user-triggered backups are limited. With the default quota of 24 and 24 user
        // backups already stored, a new manual backup is rejected, while a scheduled one still
        // proceeds.
        if (!isScheduled && backupCount >= backupQuota) {
            throw new BackupQuotaExceededException("" + backupQuota, "" + backupQuota);
        }

        DiskUsage diskUsage = diagnosticsService.checkDiskUsage();
        // The percent is an integer, truncated. For example, 34.9 GB usable of 100 GB total gives
        // 34, which is below the default 35 and rejects the backup.
        int freeSpacePercent = (int) (((double) diskUsage.usable / (double) diskUsage.total) * 100);
        if (freeSpacePercent < getRequiredFreeSpacePercent()) {
            log.error("Insufficient free space. Free: {}% Required: {}%", freeSpacePercent, getRequiredFreeSpacePercent());
            throw new InsufficientDiskSpaceException();
        }

        jobExecution.onProgress(10);

        try {
            gatherDependentBackups(jobExecution);
        } catch (SuspendExecution se) {
            throw se;
        } catch (Exception e) {
            log.error("Could not gather backups for " + backupId, e);
            throw exceptionConverter.convert(e, new FailedToGatherDependentBackupsException());
        }

        jobExecution.onProgress(61);
        return generateBackup(jobExecution);
    }

    /**
     * Create a backup from the given dependencies and compute its checksum.
     *
     * @param jobExecution job execution to attach onProgress
     * @return the backup's info
     */
    protected BackupInfo generateBackup(JobExecution<BackupInfo> jobExecution) {
        // One timestamp serves the file path, the generate call and the stored record. The file
        // hashed after generate is the one at the path computed here, and the record's date is the
        // same instant.
        Date now = new Date();

        File output = backupService.getBackupPath(backupId, now.getTime());

        jobExecution.onProgress(65);
        backupService.generate(jobExecution, backupId, password, now.getTime());

        jobExecution.onProgress(90);
        String sha = backupService.sha(output, hashUtil);
        jobExecution.onProgress(95);

        // The record is created only after the file is written and hashed, so a failure before
        // this point leaves no record.
        return backupRepo.create(backupId, now, sha, isScheduled);
    }

    protected abstract void gatherDependentBackups(JobExecution<BackupInfo> jobExecution);

    /**
     * Clean up left over backups.
     */
    protected abstract void executeBackupRemovalJob();

    protected int getRequiredFreeSpacePercent() {
        return requiredFreeSpacePercent;
    }

    /**
     * Clean up possible backup artifacts on failure.
     *
     * @param e exception that crashed the backup's execution.
     */
    @Override
    public void onFail(Exception e) {
        executeBackupRemovalJob();
    }

    @Override
    public void onCompleted(Task<BackupInfo> completedTask) {
        if (backupJobLock != null) {
            backupJobLock.releaseLock();
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("generate", "backup", backupId.toString(), isPrivate, null);
    }
}
