/*
 * Watches cold migrations that jobs are waiting on and moves each waiting job forward when the
 * migration's state changes. Once the Spring context is refreshed, a scheduler repeatedly reads
 * all migrations from the cache and hands each registered monitor the entry for its migration ID.
 * A monitor then does one of four things: it touches the job, reports progress, resumes the job
 * with its next step, or fails it. After resuming or failing, it removes itself from the shared
 * registry, so it gets no further refreshes.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.cloud.api.exceptions.ColdMigrationStateRefreshTimeoutException;
import com.vmware.h4.cloud.api.exceptions.ColdMigrationSyncTimeoutException;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4dm.client.ColdMigration;
import com.vmware.h4dm.client.ColdMigrationDisk;
import com.vmware.h4dm.client.ColdMigrationState;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ColdMigrationSyncManager {
   private static final Logger log = LoggerFactory.getLogger(ColdMigrationSyncManager.class);

   /**
    * Static, so every instance of the manager shares one registry. It holds one monitor per
    * migration ID, and registering again with the same ID replaces the earlier monitor.
    */
   private static final Map<UUID, MigrationMonitor<?>> syncMonitorsMap = new ConcurrentHashMap<>();

   @Autowired
   protected RuntimeConfig runtimeConfig;

   @Autowired
   protected ColdMigrationCache migrationCache;

   @Autowired
   @Qualifier("coldMigrationScheduler")
   protected ScheduledExecutorService coldMigrationScheduler;

   /**
    * Delay in milliseconds between the end of one pass and the start of the next, 5000 when the
    * property is not set.
    */
   @Value("${cold.migration.discovery.delay:5000}")
   protected long coldMigrationDiscoveryDelay;

   @EventListener(ContextRefreshedEvent.class)
   public void init() {
      // A fixed-delay schedule starts no new pass until the previous one has finished, so passes
      // over the monitors never overlap.
      coldMigrationScheduler.scheduleWithFixedDelay(this::work, 0, coldMigrationDiscoveryDelay, TimeUnit.MILLISECONDS);
   }

   protected void work() {
      // Catching every exception keeps the task scheduled, because an exception escaping a
      // scheduleWithFixedDelay task stops all of its later runs.
      try {
         if (runtimeConfig.isColdMigrationFeatureConfigured()) {
            Map<UUID, ColdMigration> migrationsMap = migrationCache.getAll();
            // A monitor whose migration is missing from the cache gets null. Iterating a
            // ConcurrentHashMap tolerates monitors removing themselves during this loop.
            syncMonitorsMap.forEach((key, val) -> val.onRefresh(migrationsMap.get(key)));
         }
      } catch (Exception e) {
         log.error("Discovery for new cold migrations has failed", e);
      }
   }

   public void registerSyncMonitor(UUID migrationId, MigrationMonitor<?> monitor) {
      syncMonitorsMap.put(migrationId, monitor);
   }

   public void clearMonitor(UUID migrationId) {
      syncMonitorsMap.remove(migrationId);
   }

   /**
    * Holds one job that is waiting on one migration, plus the limits used to judge that migration
    * on each refresh.
    */
   public static class MigrationMonitor<R> {
      public final UUID migrationId;

      public final JobExecution<R> jobExecution;

      public final JobEngine jobEngine;

      public final Supplier<R> nextStep;

      public final int progressFrom;

      public final int progressTo;

      /**
       * The number of milliseconds, counted from the last refresh that found the migration, before
       * a missing migration fails the job.
       */
      public final long refreshTimeout;

      public final long updateTimeout;

      public final List<ThreadConfigurer<?>> threadConfigurers;

      /**
       * Set at construction, so a migration that never appears gets the full refreshTimeout
       * counted from registration.
       */
      protected long lastRefreshTimestamp;

      public MigrationMonitor(UUID migrationId, JobExecution<R> jobExecution, JobEngine jobEngine,
            Supplier<R> nextStep, int progressTo, long refreshTimeout, long updateTimeout) {
         this.migrationId = migrationId;
         this.jobExecution = jobExecution;
         this.jobEngine = jobEngine;
         this.nextStep = nextStep;
         // The job's progress at registration becomes the lower bound, so reported progress only
         // spans the range from here to progressTo.
         this.progressFrom = jobExecution.getProgress();
         this.progressTo = progressTo;
         this.refreshTimeout = refreshTimeout;
         this.updateTimeout = updateTimeout;
         this.threadConfigurers = ThreadConfigurer.initializeAll(ThreadConfig.THREAD_CONFIGURERS);
         this.lastRefreshTimestamp = System.currentTimeMillis();
      }

      /**
       * Applies every thread configurer around op. All of them are cleared in finally even if op
       * or a configure call throws, and each clear is guarded so one failure does not skip the
       * rest.
       */
      protected void executeWithConfigurers(Runnable op) {
         try {
            for (ThreadConfigurer<?> configurer : threadConfigurers) {
               configurer.configure();
            }
            op.run();
         } finally {
            for (ThreadConfigurer<?> configurer : threadConfigurers) {
               try {
                  configurer.clear();
               } catch (Exception e) {
                  log.error("Error while trying to clear thread configuration", e);
               }
            }
         }
      }

      protected void resumeMigration() {
         // The monitor is removed before resuming, so a later scheduler pass cannot resume the
         // same job a second time.
         syncMonitorsMap.remove(migrationId);

         executeWithConfigurers(() -> jobEngine.resume(jobExecution, je -> nextStep.get()));
      }

      protected void updateProgress(List<ColdMigrationDisk> disks) {
         double dataSyncProgress;
         if (CollectionUtil.hasElements(disks)) {
            long totalSynced = 0;
            long totatCapacity = 0;
            for (ColdMigrationDisk d : disks) {
               totalSynced += d.syncOffset;
               totatCapacity += d.capacity;
            }

            // For example, with progressFrom 20, progressTo 60 and 30 of 120 units synced, the
            // fraction is 0.25 and the reported progress is 20 + 40 × 0.25 = 30. When total
            // capacity is zero, progress stays at progressFrom.
            dataSyncProgress = totatCapacity > 0 ? (double) totalSynced / totatCapacity : 0;
         } else {
            // With no disks, the sync counts as complete and progress jumps to progressTo.
            dataSyncProgress = 1;
         }
         int newProgress = progressFrom + (int) ((progressTo - progressFrom) * dataSyncProgress);
         this.jobExecution.onProgress(newProgress);
      }

      protected void fail(Exception e) {
         syncMonitorsMap.remove(migrationId);

         executeWithConfigurers(() -> jobExecution.onFail(e));
      }

      public void onRefresh(ColdMigration migration) {
         long now = System.currentTimeMillis();
         if (migration == null) {
            // For example, if the last refresh was at 1000 and refreshTimeout is 500, a missing
            // migration fails the job once the current time passes 1500.
            if (lastRefreshTimestamp + refreshTimeout < now) {
               fail(new ColdMigrationStateRefreshTimeoutException(migrationId.toString()));
            } else {
               // While still inside the grace period, touching the job keeps it alive without
               // changing its progress.
               jobExecution.touch();
            }
         } else if (ColdMigrationState.Migrated == migration.state) {
            resumeMigration();
         } else if (migration.lastSourceCheckin > updateTimeout) {
            fail(new ColdMigrationSyncTimeoutException(migrationId.toString()));
         } else {
            // Only a refresh that found an active migration restarts the refresh-timeout window.
            this.lastRefreshTimestamp = now;
            updateProgress(migration.disks);
         }
      }

   }

}
