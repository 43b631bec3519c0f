/*
 * Fetches a backup from one replicator in two steps. First it asks the replicator to generate a
 * backup under the given backupId, either as a scheduled or an on-demand backup. Once that task
 * succeeds, it downloads the file into the replicators backup folder. If generation fails, the job
 * fails with a converted exception and nothing is downloaded.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.exceptions.common.FailedToGatherDependentBackupsException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.io.File;
import java.net.URI;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FetchReplicatorBackupJob extends SuspendableJob
                                      implements com.vmware.h4.jobengine.SuspendableJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(FetchReplicatorBackupJob.class);

   @Autowired
   protected ExceptionConversionService exceptionConverter;

   @Autowired
   protected BackupService backupService;

   private final UUID backupId;
   private final String password;
   private final ReplicatorInfo replicator;
   private final File replicatorsBackupFolder;
   private final boolean isScheduled;

   public FetchReplicatorBackupJob(UUID backupId, String password, ReplicatorInfo replicator,
            File replicatorsBackupFolder, boolean isScheduled) {
      this.backupId = backupId;
      this.password = password;
      this.replicator = replicator;
      this.replicatorsBackupFolder = replicatorsBackupFolder;
      this.isScheduled = isScheduled;
   }

   @Override
   public Void execute(JobExecution<Void> job) {
      ApiTask<BackupInfo> backupTask;
      // The client is closed right after the generate call, and downloadBackup acquires a new one.
      try (ReplicatorClient replicatorClient = replicatorConnector.acquire(replicator)) {
         final NewBackupRequest newBackupRequest = new NewBackupRequest(password);
         backupTask = isScheduled
                  ? replicatorClient.generateScheduledBackup(backupId, newBackupRequest)
                  : replicatorClient.generateBackup(backupId, new NewBackupRequest(password));
      }

      // 50 is passed as the progress value for the generation step, and on success the same job
      // execution continues into downloadBackup.
      return nextStep(job, backupTask, replicator.id, 50, backupInfo -> downloadBackup(job),
               apiTaskFailure -> {
                  log.error("Failed to generate backup for replicator {}", replicator.id);
                  // The converter receives both the task failure and a
                  // FailedToGatherDependentBackupsException, and the job fails with the exception
                  // it returns.
                  job.onFail(exceptionConverter.convert(apiTaskFailure,
                           new FailedToGatherDependentBackupsException()));
               });
   }

   private Void downloadBackup(JobExecution<Void> job) {
      log.debug("Downloading backup for replicator: {}", replicator.id);
      // The file name carries "-" plus the host of the replicator's apiUrl, so an apiUrl whose
      // host is r1 gives the suffix "-r1". Replicators on different hosts therefore get different
      // files for the same backupId. A malformed apiUrl makes URI.create throw.
      final File replicatorBackup = backupService.pathToDownloadedDependentBackup(
               replicatorsBackupFolder, ServiceType.REPLICATOR, backupId,
               "-" + URI.create(replicator.apiUrl).getHost(), true);
      try (ReplicatorClient replicatorClient = replicatorConnector.acquire(replicator)) {
         replicatorClient.downloadBackup(replicatorBackup, backupId, job::touch);
      }

      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("gatherDependent", "backup", backupId.toString(), true, null);
   }
}
