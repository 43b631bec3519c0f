/*
 * Base job that removes one backup. execute first lets the subclass delete dependent backups,
 * turning any failure other than suspension into a warning so cleanup still goes ahead.
 * finishCleanup then deletes the backup's files and, unless keepDbRecord is set, its repository
 * record.
 */
package com.vmware.h4.common.backup;

import com.vmware.h4.exceptions.common.FailedToDeleteDependentBackupException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.SuspendableJob;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;

public abstract class BackupRemovalJob implements SuspendableJob<Void> {
    private static final Logger log = LoggerFactory.getLogger(BackupRemovalJob.class);

    @Autowired
    protected BackupRepo backupRepo;

    @Autowired
    protected BackupService backupService;

    protected final UUID backupId;
    protected final boolean isPrivate;
    protected final boolean keepDbRecord;

    public BackupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        this.backupId = backupId;
        this.isPrivate = isPrivate;
        // Keeps the backup's DB record after its files are deleted.
        this.keepDbRecord = keepDbRecord;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        try {
            deleteDependentBackups(jobExecution);
        } catch (SuspendExecution se) {
            throw se;
        } catch (Exception e) {
            log.warn("Could not delete one or more dependent backups.", e);
            jobExecution.onWarning(new FailedToDeleteDependentBackupException(), e);
        }

        jobExecution.onProgress(80);
        return finishCleanup(jobExecution);
    }

    /**
     * Delete the actual backup on the file system and, unless kept, remove its database record.
     *
     * @param jobExecution progress/exception reporting class
     * @return a void (null)
     */
    protected Void finishCleanup(JobExecution<Void> jobExecution) {
        // Files are deleted before the record, so a failure here leaves the record in place.
        backupService.deleteBackup(backupId);
        jobExecution.onProgress(95);
        if (!keepDbRecord) {
            try {
                // If this raises EmptyResultDataAccessException for a record that no longer
                // exists, the error is only logged, so removing an already removed backup still
                // completes.
                backupRepo.delete(backupId);
            } catch (EmptyResultDataAccessException e) {
                // ignore this error
                log.info("Backup with id {} was already deleted or never existed.", backupId);
            }
        }
        return null;
    }

    protected abstract void deleteDependentBackups(JobExecution<Void> jobExecution);

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("remove", "backup", backupId.toString(), isPrivate, null);
    }
}
