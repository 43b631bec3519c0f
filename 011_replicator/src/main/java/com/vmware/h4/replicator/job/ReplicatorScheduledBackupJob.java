/*
 * Adapts the shared ScheduledBackupJob to this service. The base class drives the schedule, and
 * this class supplies how each step's job is built through JobFactory, which thread configurers
 * the parent and the forked jobs use, and which executor runs the schedule. The backup step reuses
 * the password from the schedule spec.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.backup.BackupJob;
import com.vmware.h4.common.backup.BackupRemovalJob;
import com.vmware.h4.common.backup.BackupScheduleSpec;
import com.vmware.h4.common.backup.FileServerSpec;
import com.vmware.h4.common.backup.FileUploadDeleteJob;
import com.vmware.h4.common.backup.ScheduledBackupJob;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.config.ThreadConfig;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ReplicatorScheduledBackupJob extends ScheduledBackupJob {

    @Autowired
    protected JobFactory jobFactory;

    /**
     * The qualifier picks the executor bean named "backupScheduler", which scheduler() hands to
     * the base class.
     */
    @Autowired
    @Qualifier("backupScheduler")
    protected ScheduledExecutorService backupScheduler;

    public ReplicatorScheduledBackupJob(BackupScheduleSpec backupScheduleSpec) {
        super(backupScheduleSpec);
    }

    protected BackupJob mkBackupJob(UUID backupId) {
        // Passes the password from the schedule spec along with two fixed true flags.
        return jobFactory.mkBackupJob(backupId, backupScheduleSpec.backupPassword, true, true);
    }

    protected BackupRemovalJob mkBackupRemovalJob(UUID backupId, boolean keepDbRecord) {
        return jobFactory.mkBackupRemovalJob(backupId, true, keepDbRecord);
    }

    protected FileUploadDeleteJob mkUploadJob(FileServerSpec fileServerSpec, String filePath, String resourceId) {
        // Upload and delete use the same factory method and differ only in the fourth argument,
        // which is true here and false in mkDeleteJob.
        return jobFactory.mkFileUploadDeleteJob(fileServerSpec, filePath, resourceId, true, true);
    }

    protected FileUploadDeleteJob mkDeleteJob(FileServerSpec fileServerSpec, String filePath, String resourceId) {
        return jobFactory.mkFileUploadDeleteJob(fileServerSpec, filePath, resourceId, false, true);
    }

    protected List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
        // Forked child jobs get the fork configurers, while the parent job gets the regular list
        // below.
        return ThreadConfig.FORK_THREAD_CONFIGURERS;
    }

    protected List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers() {
        return ThreadConfig.THREAD_CONFIGURERS;
    }

    protected ScheduledExecutorService scheduler() {
        return backupScheduler;
    }
}
