/*
 * Backs up the replicator node's metadata. Gathering dependent backups does nothing. Removal
 * delegates to the job factory, passing this backup's id, its scheduled flag and a fixed false.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.backup.BackupJob;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.replicator.config.JobFactory;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A backup job representing the metadata backup of the replicator node.
 */
public class ReplicatorBackupJob extends BackupJob {

   private static final Logger log = LoggerFactory.getLogger(ReplicatorBackupJob.class);

   @Autowired
   protected JobFactory jobFactory;

   public ReplicatorBackupJob(final UUID backupId, final String password, final boolean isScheduled,
         final boolean isPrivate) {
      super(backupId, password, isScheduled, isPrivate);
   }

   @Override
   protected void gatherDependentBackups(final JobExecution<BackupInfo> jobExecution) {
      // No dependent backups.
   }

   @Override
   protected void executeBackupRemovalJob() {
      // Only the backup id and the scheduled flag come from this job; the third argument is always
      // false.
      jobFactory.backupRemovalJob(backupId, isScheduled, false);
   }
}
