/*
 * Starts the tunnel service's jobs on request. Each method asks the application context for a job
 * bean built with the given arguments, submits it to the JobEngine under the current principal,
 * and converts what the engine returns into an ApiTask. The jobs cover support bundles, health
 * info, backups and their removal, restore, and route status. The fields are protected and
 * autowired, so subclasses share them and can override currentOwner().
 */
package com.vmware.h4.tunnel.config;

import com.vmware.h4.common.api.TunnelHealthInfo;
import com.vmware.h4.common.api.TunnelRoutesInfo;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.diagnostics.SupportBundleInfo;
import com.vmware.h4.common.backup.RestoreJob;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.tunnel.job.RouteStatusJob;
import com.vmware.h4.tunnel.job.TunnelBackupJob;
import com.vmware.h4.tunnel.job.TunnelBackupRemovalJob;
import com.vmware.h4.tunnel.job.TunnelHealthInfoJob;
import com.vmware.h4.tunnel.job.TunnelSupportBundleJob;
import com.vmware.h4.tunnel.job.TunnelSupportBundleRemovalJob;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class JobFactory {

   @Autowired
   protected ApplicationContext appCtx;

   @Autowired
   protected JobEngine jobEngine;

   @Autowired
   protected TaskToApiTaskConverter apiTaskConverter;

   @Autowired
   protected SecurityHolder securityHolder;

   /**
    * The owner argument is only handed to the job. The engine submission still uses
    * currentOwner(), so the two can name different users.
    */
   public ApiTask<SupportBundleInfo> supportBundleJob(final UUID bundleId, final String owner) {
      // Spring uses the extra getBean arguments when it creates the job, so they must match a
      // constructor or factory method of that job type in number and type.
      final TunnelSupportBundleJob job = appCtx.getBean(TunnelSupportBundleJob.class, bundleId, owner);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<Void> supportBundleRemovalJob(final UUID bundleId) {
      final TunnelSupportBundleRemovalJob job = appCtx.getBean(TunnelSupportBundleRemovalJob.class, bundleId);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<TunnelHealthInfo> tunnelHealthInfoJob() {
      final TunnelHealthInfoJob job = appCtx.getBean(TunnelHealthInfoJob.class);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<BackupInfo> backupJob(UUID backupId, String password, final boolean isScheduled,
                                        final boolean isPrivate) {
      final TunnelBackupJob job = appCtx.getBean(TunnelBackupJob.class, backupId, password, isScheduled,
            isPrivate);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<Void> backupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
      final TunnelBackupRemovalJob job = appCtx.getBean(TunnelBackupRemovalJob.class, backupId,
            isPrivate, keepDbRecord);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<Void> restoreJob(String uploadId, String password) {
      final RestoreJob job = appCtx.getBean(RestoreJob.class, uploadId, password);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   public ApiTask<TunnelRoutesInfo> routeStatusJob() {
      final RouteStatusJob job = appCtx.getBean(RouteStatusJob.class);
      return apiTaskConverter.toApiTask(jobEngine.execute(currentOwner(), job));
   }

   /**
    * Reads the principal from securityHolder on every call, so the task owner is whatever the
    * holder reports at the moment of submission.
    */
   protected String currentOwner() {
      return securityHolder.getPrincipal();
   }
}
