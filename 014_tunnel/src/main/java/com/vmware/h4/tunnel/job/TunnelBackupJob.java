/*
 * Adapts the common backup job to the tunnel service, which has no dependent backups to gather,
 * and sends removal of a backup to the injected JobFactory.
 */
package com.vmware.h4.tunnel.job;

import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.backup.BackupJob;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.tunnel.config.JobFactory;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Backup job for Tunnel service.
 */
public class TunnelBackupJob extends BackupJob {

    @Autowired
    protected JobFactory jobFactory;

    public TunnelBackupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
        super(backupId, password, isScheduled, isPrivate);
    }

    @Override
    protected void gatherDependentBackups(JobExecution<BackupInfo> jobExecution) {
        // the tunnel service has no dependent backups
    }

    @Override
    protected void executeBackupRemovalJob() {
        // backupId and isScheduled are fields of the base job; the last argument is always false
        // for the tunnel.
        jobFactory.backupRemovalJob(backupId, isScheduled, false);
    }
}
