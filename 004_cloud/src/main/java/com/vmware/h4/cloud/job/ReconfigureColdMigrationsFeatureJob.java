/*
 * Turns the cold-migration feature on or off, depending on the request flag. Turning it on with no
 * existing h4dm config picks replicators at the local site with no communication errors. It asks
 * the manager to configure h4dm on each in turn until one task succeeds, then cleans up entities
 * this instance already owns. If an h4dm config already exists, only the replicator named in its
 * sni is reconfigured, with no cleanup. Turning it off cleans up entities and asks h4dm to clean
 * up the ISO. Both paths finish in complete, which stores the h4dm info and returns the resulting
 * feature config.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToEnableColdMigrationsFeatureException;
import com.vmware.h4.cloud.api.model.configuration.ColdMigrationsConfig;
import com.vmware.h4.cloud.api.model.configuration.ConfigureColdMigrationsRequest;
import com.vmware.h4.cloud.replication.ColdMigrationTemplateService;
import com.vmware.h4.cloud.repo.ColdMigrationRepo;
import com.vmware.h4.cloud.repo.ColdMigrationTemplateRepo;
import com.vmware.h4.cloud.service.ConfigService;
import com.vmware.h4.cloud.service.H4dmConnector;
import com.vmware.h4.cloud.service.ManagerSyncService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.FailedToDetermineReplicatorException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4dm.client.H4dmClient;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.model.ApiTask;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ReconfigureColdMigrationsFeatureJob extends C4BaseJob implements Job<ColdMigrationsConfig> {
   private static final Logger log = LoggerFactory.getLogger(ReconfigureColdMigrationsFeatureJob.class);

   @Autowired
   protected H4dmConnector h4dmConnector;

   @Autowired
   protected ColdMigrationTemplateRepo templateRepo;

   @Autowired
   protected ColdMigrationTemplateService templateService;

   @Autowired
   protected ColdMigrationRepo migrationRepo;

   @Autowired
   protected ConfigService configService;

   @Autowired
   @Qualifier("coldMigrationScheduler")
   protected ScheduledExecutorService coldMigrationScheduler;

   /**
    * Its configure flag selects both the execute branch and the workflow name, either
    * "coldMigrationEnable" or "coldMigrationDisable".
    */
   private final ConfigureColdMigrationsRequest request;

   public ReconfigureColdMigrationsFeatureJob(ConfigureColdMigrationsRequest request) {
      this.request = request;
   }

   @Override
   public ColdMigrationsConfig execute(JobExecution<ColdMigrationsConfig> jobExecution) {
      return request.configure ? configure(jobExecution) : unconfigure(jobExecution);
   }

   protected ColdMigrationsConfig configure(JobExecution<ColdMigrationsConfig> jobExecution) {
      H4dmInfo h4dmInfo = runtimeConfig.getH4dmInfo();
      // A null h4dm info means the feature has not been configured yet, so a replicator has to be
      // chosen.
      if (h4dmInfo == null) {
         log.info("Configuring the service for cold migrations..");

         List<UUID> onlineReplicators;
         try (ManagerClient client = managerConnector.acquireAdmin()) {
            List<ReplicatorInfo> replicators =
               client.listReplicators(Optional.of(List.of(runtimeConfig.localSite())));
            // A replicator is kept only when both its incoming and outgoing communication errors
            // are null.
            onlineReplicators = replicators.stream()
               .filter(r -> r.state.incomingCommError == null && r.state.outgoingCommError == null)
               .map(r -> r.id)
               .collect(Collectors.toList());
         }

         if (onlineReplicators.isEmpty()) {
            throw new FailedToDetermineReplicatorException(runtimeConfig.localSite());
         }
         jobExecution.onProgress(40);

         Iterator<UUID> iter = onlineReplicators.iterator();
         // Passing true means that after a successful configuration, existing templates and
         // migrations are cleaned up.
         return configureH4dmForReplicator(jobExecution, iter, mkConfigureH4dmRequest(), true);
      } else {
         log.info("Re-configuring the service for cold migrations..");

         UUID replicatorId = ManagerSyncService.getIdFromSni(h4dmInfo.sni);
         // An sni that does not yield a replicator id cannot be reconfigured, so the job fails.
         if (replicatorId == null) {
            log.error("Malformed h4dm sni {}", h4dmInfo.sni);
            throw new RuntimeException();
         }

         // A single-element iterator means a failure on this replicator leaves no fallback, and
         // the method throws once it is exhausted. Passing false keeps existing entities.
         return configureH4dmForReplicator(jobExecution, List.of(replicatorId).iterator(),
            mkConfigureH4dmRequest(), false);
      }
   }

   protected ColdMigrationsConfig unconfigure(JobExecution<ColdMigrationsConfig> jobExecution) {
      log.info("Un-configuring the service for cold migrations..");

      H4dmInfo h4dmInfo = runtimeConfig.getH4dmInfo();
      // When nothing is configured, only complete(null) runs.
      if (h4dmInfo != null) {
         cleanUpExistingEntities(jobExecution, h4dmInfo);
         jobExecution.onProgress(80);

         try (H4dmClient h4dmClient = h4dmConnector.acquireNonCached(h4dmInfo)) {
            h4dmClient.cold_mig_cleanup_iso();
         } catch (Exception e) {
            log.warn("Failed to initiate clean-up for the cold migration ISO.");
            jobExecution.onWarning(e, null);
         }
      }

      // Passing null stores an empty h4dm config.
      return complete(null);
   }

   /**
    * Tries replicators one at a time. If a manager task fails, the error callback resumes the job
    * and calls this method again with the same iterator, so the next replicator is tried. For
    * example, with [A, B], A fails, the job resumes, B succeeds, then cleanup runs (when
    * requested) and complete is called.
    */
   protected ColdMigrationsConfig configureH4dmForReplicator(JobExecution<ColdMigrationsConfig> jobExecution,
      Iterator<UUID> onlineRtrIer, ConfigureH4dmRequest request, boolean cleanUpOwnedByUs) {
      if (onlineRtrIer.hasNext()) {
         UUID replicatorId = onlineRtrIer.next();

         ApiTask<H4dmInfo> mgrTask;
         try (ManagerClient client = managerConnector.acquireAdmin()) {
            mgrTask = client.configureH4dm(replicatorId, request);
         }

         return nextStep(jobExecution, mgrTask, 90,
            (H4dmInfo h4dmInfo) -> {
               if (cleanUpOwnedByUs) {
                  cleanUpExistingEntities(jobExecution, h4dmInfo);
               }
               return complete(h4dmInfo);
            },
            (e) -> {
               log.warn("Failed to configure h4dm for replicator {}", replicatorId);
               jobEngine.resume(jobExecution,
                  je -> configureH4dmForReplicator(jobExecution, onlineRtrIer, request, cleanUpOwnedByUs));
            });
      }

      // Reached only when the iterator has no replicators left when this method is entered.
      throw new FailedToEnableColdMigrationsFeatureException();
   }

   protected ConfigureH4dmRequest mkConfigureH4dmRequest() {
      return new ConfigureH4dmRequest(runtimeConfig.localSite(),
         "Configured by C4 instance " + runtimeConfig.instanceUuid());
   }

   protected void cleanUpExistingEntities(JobExecution<ColdMigrationsConfig> jobExecution, H4dmInfo h4dmInfo) {
      // stop the C4 jobs that are trying to update migrations that are to be deleted
      templateRepo.deleteAll();
      // These ids are captured before the stop jobs run. They are used below to exclude migrations
      // already handled by those jobs.
      Set<UUID> allMigrationIds = migrationRepo.getAllIds();

      if (CollectionUtil.hasElements(allMigrationIds)) {
         allMigrationIds.forEach(migrationId ->
            jobFactory.stopColdMigrationJob(migrationId, true, false, h4dmInfo));
      }
      jobExecution.touch();

      // clean-up stale data that is left on h4dm ; no wait: just fire the requests
      try (H4dmClient client = h4dmConnector.acquireNonCached(h4dmInfo)) {
         // This instance's UUID is passed as the second filter argument to both list calls on
         // h4dm.
         Set<UUID> staleTemplates =
            client.cold_mig_templates(null, runtimeConfig.instanceUuid().toString(), null, null)
               .items.stream().map(t -> t.id)
               .collect(Collectors.toSet());
         jobExecution.touch();

         Set<UUID> staleMigrations =
            client.cold_mig_list(null, runtimeConfig.instanceUuid().toString(), null, null)
               .items.stream().map(m -> m.id)
               .filter(id -> !allMigrationIds.contains(id))
               .collect(Collectors.toSet());
         jobExecution.touch();

         // The deletes and stops run on the cold-migration scheduler, so this method does not wait
         // for them. Each item has its own catch, so one failed delete or stop does not prevent
         // the rest.
         coldMigrationScheduler.execute(() -> {
            try (H4dmClient taskClient = h4dmConnector.acquireNonCached(h4dmInfo)) {
               staleTemplates.forEach(t -> {
                  try {
                     taskClient.delete_mig_template(t);
                  } catch (Exception e) {
                     log.warn("Couldn't clean-up existing template {}", t, e);
                  }
               });

               staleMigrations.forEach(m -> {
                  try {
                     taskClient.cold_mig_stop(m);
                  } catch (Exception e) {
                     log.warn("Couldn't initiate clean-up for existing migration {}", m, e);
                  }
               });
            } catch (Exception e) {
               log.warn("Couldn't clean-up stale migrations and templates", e);
            }
         });
      } catch (Exception e) {
         log.warn("Couldn't clean-up stale migrations and templates", e);
         jobExecution.onWarning(e, null); // do not fail the whole task upon cleanup issue
      }
   }

   protected ColdMigrationsConfig complete(H4dmInfo h4dmInfo) {
      // The stored h4dm config is updated first, so the returned feature config reflects the new
      // value.
      configService.updateH4dmConfig(h4dmInfo);
      return configService.getColdMigrationFeatureConfig();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("coldMigration" + (request.configure ? "Enable" : "Disable"),
         "config", null);
   }
}
