/*
 * Supplies the cloud-specific pieces of the scheduled backup flow. Each factory method delegates
 * to JobFactory, and the scheduler and thread configurers come from the cloud service. The upload
 * job and the delete job come from the same factory method and differ only in the fourth boolean
 * argument: true for upload, false for delete. The last boolean is true for every backup, upload
 * and delete job built here.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.common.backup.BackupJob;
import com.vmware.h4.common.backup.BackupRemovalJob;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.ScheduledBackupJob;
import com.vmware.h4.jobengine.ThreadConfigurer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * C4 scheduled backup job invoked periodically to perform backups based on backup schedule policy specifications.
 */
public class CloudScheduledBackupJob extends ScheduledBackupJob {
    @Autowired
    protected JobFactory jobFactory;
    @Autowired
    @Qualifier("c4Scheduler")
    protected ScheduledExecutorService c4Scheduler;

    public CloudScheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
        super(backupScheduleSpec);
    }

    @Override
    protected BackupJob mkBackupJob(UUID backupId) {
        // Every scheduled backup uses the password from the schedule spec.
        return jobFactory.mkBackupJob(backupId, backupScheduleSpec.backupPassword, true, true);
    }

    @Override
    protected FileUploadDeleteJob mkUploadJob(FileServerSpec fileServerSpec, String filePath, String resourceId) {
        return jobFactory.mkFileUploadDeleteJob(fileServerSpec, filePath, resourceId, true, true);
    }

    @Override
    protected FileUploadDeleteJob mkDeleteJob(FileServerSpec fileServerSpec, String filePath, String resourceId) {
        return jobFactory.mkFileUploadDeleteJob(fileServerSpec, filePath, resourceId, false, true);
    }

    @Override
    protected BackupRemovalJob mkBackupRemovalJob(UUID backupId, boolean keepDbRecord) {
        // keepDbRecord is passed through unchanged from the caller; the second argument is fixed
        // at true.
        return jobFactory.mkBackupRemovalJob(backupId, true, keepDbRecord);
    }

    @Override
    protected List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
        // Forked child threads get the fork configurers, while the parent thread uses the standard
        // set below.
        return ThreadConfig.FORK_THREAD_CONFIGURERS;
    }

    @Override
    protected List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers() {
        return ThreadConfig.THREAD_CONFIGURERS;
    }

    @Override
    protected ScheduledExecutorService scheduler() {
        // Returns the shared c4Scheduler bean rather than an executor of its own.
        return c4Scheduler;
    }

}
