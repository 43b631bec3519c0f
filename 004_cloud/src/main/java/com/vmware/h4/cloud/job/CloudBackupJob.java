/*
 * Cloud-side backup that first gathers dependent backups. A child job fetches the manager's backup
 * for progress 10 to 45. When tunneling is enabled, each tunnel then generates a backup, which is
 * polled until done and downloaded into the tunnels folder. If any returned result holds an error,
 * gathering fails with FailedToGatherDependentBackupsException; otherwise progress moves to 60 and
 * generateBackup produces the service's own backup.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.cloud.client.CloudExceptionProvider;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.backup.BackupJob;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToGatherDependentBackupsException;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class CloudBackupJob extends BackupJob {

   private static final Logger log = LoggerFactory.getLogger(CloudBackupJob.class);
   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected ManagerConnector managerConnector;

   @Autowired
   protected TunnelConnector tunnelConnector;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected JobEngine jobEngine;

   /**
    * Wait limit passed to the task poller for each tunnel's backup task; defaults to 1800000.
    */
   @Value("${tunnel.backup.timeout:1800000}")
   protected long timeout;

    /**
     * Defaults to 40 when backup.free.space.percent is not set; returned by
     * getRequiredFreeSpacePercent.
     */
    @Value("${backup.free.space.percent:40}")
    protected int requiredFreeSpacePercent;

   /**
    * One poller instance is reused for every tunnel in fetchTunnelBackup.
    */
   private TaskPoller taskPoller = new TaskPoller();

   public CloudBackupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
      super(backupId, password, isScheduled, isPrivate);
   }

   @Override
   protected void gatherDependentBackups(JobExecution<BackupInfo> jobExecution) {
      // A manager backup failure is converted with FailedToGatherDependentBackupsException as the
      // fallback and fails the execution; on success the tunnel step runs with the same execution.
      childJob(
            jobFactory.mkFetchManagerBackupJob(backupId, password, isScheduled),
            jobExecution, 10, 45,
            e -> {
               log.error("Failed to generate backup {} for the manager service.", backupId, e);
               jobExecution.onFail(exceptionConverter.convert(e, new FailedToGatherDependentBackupsException()));
            },
            r -> {
               return fetchTunnelBackup(jobExecution);
            }, jobEngine);
   }

   protected BackupInfo fetchTunnelBackup(JobExecution<BackupInfo> execution) {
      // Without tunneling, progress goes straight to 60, the same point reached after tunnel
      // collection.
      if (!runtimeConfig.isTunnelingEnabled()) {
         log.debug("Tunneling is not enabled. Skipping backup generation.");
         execution.onProgress(60);
         return generateBackup(execution);
      }

      File tunnelsBackupFolder = backupService.getDependentBackupFolder(backupId, "tunnels");

      // The lambda returns null because only failures matter; each Result carries its tunnel's
      // endpoint and error.
      List<TunnelConnector.Result<Void>> collectionResults = tunnelConnector.forAll(tunnel -> {
         NewBackupRequest newBackupRequest = new NewBackupRequest(password);
         ApiTask<BackupInfo> task = isScheduled ?
               tunnel.generateScheduledBackup(backupId, newBackupRequest) :
               tunnel.generateBackup(backupId, newBackupRequest);

         // Waits for the tunnel's task up to timeout, touching the execution from the update
         // callback.
         task = taskPoller.waitForTask(
               tunnel.task,
               task.id,
               t -> execution.touch(),
               null,
               BackupInfo.class,
               100,
               timeout);

         if (task.isFailed()) {
            log.error("Failed to generate backup for tunnel {} due to {}", tunnel.baseURI.getHost(), task.getError());
            // The thrown exception is built from the task's error by exceptionProvider().
            throw exceptionProvider().get(task.getError());
         }

         log.debug("Downloading backup for tunnel {}", tunnel.baseURI.getHost());
         // Adding the host to the file name gives tunnels on different hosts different files in
         // the shared folder.
         String fileNameSuffixBeforeExtension = "-" + tunnel.baseURI.getHost();
         File tunnelBackupFile = backupService.pathToDownloadedDependentBackup(
               tunnelsBackupFolder,
               ServiceType.TUNNEL,
               backupId,
               fileNameSuffixBeforeExtension,
               true);

         tunnel.downloadBackup(tunnelBackupFile, backupId, execution::touch);
         log.debug("Downloaded backup for tunnel {}", tunnel.baseURI.getHost());

         return null;
      });

      // Every result is checked and logged before the throw, so each failing tunnel is reported,
      // not only the first.
      boolean collectionFailed = false;
      for (TunnelConnector.Result<Void> r : collectionResults) {
         if (r.error != null) {
            collectionFailed = true;
            log.error("Failed to retrieve backup for tunnel with id '{}' and endpoint '{}' because of", r.endpoint.id, r.endpoint.url, r.error);
         }
      }

      if (collectionFailed) {
         throw new FailedToGatherDependentBackupsException();
      }

      execution.onProgress(60);
      return generateBackup(execution);
   }

   /**
    * Overridable source of the exceptions thrown for failed tunnel backup tasks.
    */
   protected GenericServerExceptionProvider exceptionProvider() {
      return CloudExceptionProvider.instance();
   }

   @Override
   protected void executeBackupRemovalJob() {
      jobFactory.backupRemovalJob(backupId, isScheduled, false);
   }

    @Override public int getRequiredFreeSpacePercent() {
        return requiredFreeSpacePercent;
    }
}
