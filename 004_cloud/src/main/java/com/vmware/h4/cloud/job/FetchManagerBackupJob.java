/*
 * Asks the manager service for a new backup under backupId, protected by the given password, and
 * then downloads it into local storage. The backup request goes over an admin client, and
 * isScheduled picks which generate call is made. The returned task goes to nextStep with a
 * progress target of 50. When that task succeeds, downloadBackup opens a second admin client and
 * writes the backup to the file that BackupService names for the manager's dependent backup. A
 * failure while requesting the backup, and a task that reports an error, both end up as
 * FailedToGatherDependentBackupsException.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.backup.BackupService;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.exceptions.common.FailedToGatherDependentBackupsException;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.SuspendableJob;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FetchManagerBackupJob extends C4BaseJob implements SuspendableJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(FetchManagerBackupJob.class);

   @Autowired
   protected BackupService backupService;

   protected final UUID backupId;
   protected final String password;
   protected final boolean isScheduled;

   public FetchManagerBackupJob(final UUID aBackupId, final String aPassword, final boolean isScheduled) {
      backupId = aBackupId;
      password = aPassword;
      this.isScheduled = isScheduled;
   }

   @Override
   public Void execute(final JobExecution<Void> jobExecution) {
      final ApiTask<BackupInfo> task;
      // Try-with-resources closes this client before the task is handed on, so downloadBackup has
      // to acquire its own client.
      try (ManagerClient client = managerConnector.acquireAdmin()) {
         final NewBackupRequest newBackupRequest = new NewBackupRequest(password);
         task = isScheduled ?
               client.generateScheduledBackup(backupId, newBackupRequest) :
               client.generateBackup(backupId, newBackupRequest);
      } catch (Exception e) {
         log.error("Failed to generate a backup for manager", e);
         // The new exception is created without the caught one, so the log entry above is the only
         // record of the underlying error.
         throw new FailedToGatherDependentBackupsException();
      }
      return nextStep(jobExecution, task, 50,
            (ReplicationListener.NextStep) backupInfo -> downloadBackup(jobExecution),
            (ReplicationListener.OnError) e -> {
         log.error("Failed to generate backup for service manager", e);
         // The converter gets the task error together with a generic
         // FailedToGatherDependentBackupsException, and the execution is failed with whatever it
         // returns.
         jobExecution.onFail(exceptionConverter.convert(e, new FailedToGatherDependentBackupsException()));
      });
   }

   protected Void downloadBackup(final JobExecution<Void> jobExecution) {
      log.debug("Downloading manager backup");
      final File managerBackupFile = backupService.pathToDownloadedDependentBackup(ServiceType.MANAGER, backupId, "", false);
      try (ManagerClient client = managerConnector.acquireAdmin()) {
         // jobExecution::touch is handed to the client as a callback for the download.
         client.downloadBackup(managerBackupFile, backupId, jobExecution::touch);
      }
      log.debug("Downloaded manager backup");
      return null;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // The workflow is keyed on the backup id.
      return new WorkflowInfo("gatherDependent", "backup", backupId.toString(), true, null);
   }

}
