/*
 * Spring factory methods for job objects that each need their own per-run arguments. Every bean
 * here is prototype-scoped, so the container builds a new instance each time one is requested
 * instead of sharing one. The method parameters are the values a caller passes when it asks for
 * the bean, for example through getBean with explicit arguments.
 */
package com.vmware.h4.tunnel.config;

import com.vmware.h4.common.backup.RestoreJob;
import com.vmware.h4.tunnel.job.RouteStatusJob;
import com.vmware.h4.tunnel.job.TunnelBackupJob;
import com.vmware.h4.tunnel.job.TunnelBackupRemovalJob;
import com.vmware.h4.tunnel.job.TunnelHealthInfoJob;
import com.vmware.h4.tunnel.job.TunnelSupportBundleJob;
import com.vmware.h4.tunnel.job.TunnelSupportBundleRemovalJob;

import java.util.UUID;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class ProtoBeans {

   @Bean
   @Scope("prototype")
   public TunnelSupportBundleJob supportBundleJob(UUID bundleId, String owner) {
      // The bundle id and owner go straight into the job; nothing is checked or defaulted here.
      return new TunnelSupportBundleJob(bundleId, owner);
   }

   @Bean
   @Scope("prototype")
   public TunnelSupportBundleRemovalJob supportBundleRemovalJob(UUID bundleId) {
      return new TunnelSupportBundleRemovalJob(bundleId);
   }

   @Bean
   @Scope("prototype")
   public TunnelHealthInfoJob tunnelHealthInfoJob() {
      return new TunnelHealthInfoJob();
   }

   @Bean
   @Scope("prototype")
   public RouteStatusJob routeStatusJob() {
      return new RouteStatusJob();
   }

   @Bean
   @Scope("prototype")
   public TunnelBackupJob backupJob(
         UUID id, String password, boolean isScheduled, boolean isPrivate) {
      // Each request creates a separate backup job, so its id, password and the scheduled and
      // private flags stay with that one run.
      return new TunnelBackupJob(id, password, isScheduled, isPrivate);
   }

   @Bean
   @Scope("prototype")
   public TunnelBackupRemovalJob backupRemovalJob(
         UUID backupId, boolean isPrivate, boolean keepDbRecord) {
      return new TunnelBackupRemovalJob(backupId, isPrivate, keepDbRecord);
   }

   @Bean
   @Scope("prototype")
   public RestoreJob restoreJob(String uploadId, String password) {
      return new RestoreJob(uploadId, password);
   }
}
