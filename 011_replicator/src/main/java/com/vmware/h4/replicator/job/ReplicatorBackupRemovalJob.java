package com.vmware.h4.replicator.job;

import com.vmware.h4.common.backup.BackupRemovalJob;
import com.vmware.h4.jobengine.JobExecution;

import java.util.UUID;

/**
 * A backup removal job representing the metadata removal of the replicator node.
 */
public class ReplicatorBackupRemovalJob extends BackupRemovalJob {

   public ReplicatorBackupRemovalJob(final UUID backupId, final boolean isPrivate, final boolean keepDbRecord) {
      super(backupId, isPrivate, keepDbRecord);
   }

   /**
    * Only this node's metadata is removed; there are no dependent backups to delete.
    */
   @Override
   protected void deleteDependentBackups(final JobExecution<Void> jobExecution) {
      // No dependent backups.
   }
}
