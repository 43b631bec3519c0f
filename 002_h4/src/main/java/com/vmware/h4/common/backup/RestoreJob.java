/*
 * Runs a restore of an uploaded backup as a job-engine job under a lock named "restore". The call
 * to backupService.restore happens inside the lock callback. If the job fails, the restore folder
 * for the upload id is deleted. When the job completes, the lock is released.
 */
package com.vmware.h4.common.backup;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.jobengine.lock.LockManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class RestoreJob implements Job<Void>, JobListener<Void> {

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected JobEngine jobEngine;

    @Autowired
    protected LockManager lockManager;

    @Value("${default.lock.timeout:120000}")
    protected long defaultLockTimeout;

    protected JobLock restoreJobLock;

    protected final String uploadId;

    protected final String password;

    /**
     * @param uploadId upload id of the backup file to restore
     * @param password backup password
     */
    public RestoreJob(final String uploadId, final String password) {
        this.uploadId = uploadId;
        this.password = password;
    }

    @Override
    public synchronized Void execute(final JobExecution<Void> jobExecution) {
        // Kept in a field so that onCompleted can release the same lock; it is assigned before
        // lock() is called, so the release can run even if the callback threw.
        restoreJobLock = new JobLock(jobEngine, lockManager,
                                     backupService.threadConfigurers());
        return restoreJobLock.lock("restore",
                                   defaultLockTimeout,
                                   jobExecution.task.id.toString(),
                                   jobExecution, this::onLock);
    }

    protected Void onLock(final JobExecution<Void> jobExecution) {
        backupService.restore(jobExecution, uploadId, password);
        return null;
    }

    @Override
    public void onFail(final Exception e) {
        // Only the folder is cleaned up here; releasing the lock is left to onCompleted.
        backupService.deleteRestoreFolder(uploadId);
    }

    @Override
    public void onCompleted(final Task<Void> completedTask) {
        // The field is set only inside execute, so it is null if execute never ran.
        if (restoreJobLock != null) {
            restoreJobLock.releaseLock();
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("restore", "backup", uploadId);
    }
}
