package com.vmware.h4.tunnel.job;

import com.vmware.h4.common.backup.BackupRemovalJob;
import com.vmware.h4.jobengine.JobExecution;

import java.util.UUID;

/**
 * Backup removal job for Tunnel service.
 */
public class TunnelBackupRemovalJob extends BackupRemovalJob {

    public TunnelBackupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
        super(backupId, isPrivate, keepDbRecord);
    }

    /**
     * Left empty because no dependent backups exist, so only the base removal applies.
     */
    @Override
    protected void deleteDependentBackups(JobExecution<Void> jobExecution) {
        // the tunnel service has no dependent backups
    }
}
