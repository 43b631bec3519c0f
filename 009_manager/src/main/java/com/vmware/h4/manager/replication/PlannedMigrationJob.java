/*
 * Migrates a replication to its destination in a fixed sequence under the replication lock. After
 * checking that the replication is neither paused nor already recovered, it reads the source VM's
 * power state. A powered-on VM first gets an online sync job. Both paths then power the source VM
 * off, run a second sync job and run a failover job built from the migration settings. When
 * reverse optimization is configured, the failover result gets the source disk content ids and an
 * expiry time before it becomes the job's result; onCompleted releases the lock.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.recovery.MigrationSettings;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.replicator.api.inventory.VmPowerState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PlannedMigrationJob extends BaseReplicationJob implements Job<RecoveryInfo>, JobListener<RecoveryInfo> {

   private static final Logger log = LoggerFactory.getLogger(PlannedMigrationJob.class);

   protected final ReplicationInfo replicationInfo;
   /**
    * Converted to failover settings when the failover child job is built.
    */
   protected final MigrationSettings migrationSettings;
   @Autowired
   protected ReplicatorConnector replicatorConnector;
   @Autowired
   protected JobFactory jobFactory;
   @Autowired
   protected RuntimeConfig runtimeConfig;

   public PlannedMigrationJob(ReplicationInfo replicationInfo, MigrationSettings migrationSettings) {
      this.replicationInfo = replicationInfo;
      this.migrationSettings = migrationSettings;
   }

   @Override
   public RecoveryInfo execute(JobExecution<RecoveryInfo> jobExecution) {
      log.debug("Migrating replication {} with settings {}", replicationInfo, migrationSettings);
      jobExecution.onProgress(0);

      return lock(replicationInfo.id, jobExecution, unused -> onLock(jobExecution));
   }

   /**
    * check if the source VM is powered on
    * if powered on, do a online sync
    * continue the migration process.
    */
   protected RecoveryInfo onLock(JobExecution<RecoveryInfo> jobExecution) {
      checkPaused(replicationInfo);
      checkAlreadyRecovered(replicationInfo);

      ReplicatorInfo sourceReplicator = findReplicator(replicationInfo.settings.sourceLocation.replicatorId);

      final VmPowerState powerState;
      // The client is acquired in try-with-resources, so it is closed as soon as the power state
      // is read and before any later step is scheduled.
      try (ReplicatorClient client = replicatorConnector.acquire(sourceReplicator)) {
         powerState = client.getInventoryVmPowerState(
               currentOwner(), replicationInfo.settings.vcId, replicationInfo.settings.vmId);
      }

      // Any state other than poweredOn skips the online sync and goes straight to powering the
      // source VM off.
      if (!powerState.equals(VmPowerState.poweredOn)) {
         return powerOffSource(jobExecution);
      }

      log.debug("Requesting online sync for {}", replicationInfo.id);

      SyncJob syncJob = jobFactory.mkSyncJob(replicationInfo);
      // The sync job runs as a child; its result is ignored and the chain continues with
      // powerOffSource.
      return childJob(syncJob, jobExecution, 2, 50, result -> powerOffSource(jobExecution));
   }

   /**
    * power off the source VM.
    */
   protected RecoveryInfo powerOffSource(JobExecution<RecoveryInfo> jobExecution) {
      log.debug("Requesting source VM powerOff for {}", replicationInfo.id);
      // Looked up again here because powerOffSource is also entered directly from onLock when the
      // VM was not powered on.
      ReplicatorInfo sourceReplicator = findReplicator(replicationInfo.settings.sourceLocation.replicatorId);
      final ApiTask<Void> powerTask;
      try (ReplicatorClient client = replicatorConnector.acquire(sourceReplicator)) {
         // When the client's API version is valid since 4.5, the VM is powered off by vCenter and
         // VM id through the inventory call; otherwise the replication-scoped powerOffVm call is
         // used with the owner and replication id.
         if (ApiVersion.isValidSince("4.5", client.apiVersion)) {
            powerTask = client.inventoryVmPowerOff(replicationInfo.settings.vcId,
                  replicationInfo.settings.vmId, false);
         } else {
            powerTask = client.powerOffVm(currentOwner(), replicationInfo.id);
         }
      }

      // Waits on the power-off task against the source replicator, then starts the offline sync;
      // the task's Void result is not used.
      return nextStep(jobExecution, powerTask, replicationInfo.settings.sourceLocation.replicatorId, 70, result ->
            secondSync(jobExecution));
   }

   /**
    * Do a offline sync to bring the replication to full sync status.
    */
   protected RecoveryInfo secondSync(JobExecution<RecoveryInfo> jobExecution) {
      log.debug("Performing offline sync for replication {}", replicationInfo.id);

      SyncJob syncJob = jobFactory.mkSyncJob(replicationInfo);
      // The second sync's result is ignored as well; only its completion moves the chain on to
      // failover.
      return childJob(syncJob, jobExecution, 70, 80, result -> failover(jobExecution));
   }

   /**
    * migrate to the destination environment.
    */
   protected RecoveryInfo failover(JobExecution<RecoveryInfo> jobExecution) {
      log.debug("Second (offline) sync complete for {}", replicationInfo.id);
      log.debug("Starting failover for {}", replicationInfo.id);

      // The same optimize-reverse flag that later decides whether content ids are stored is passed
      // to the failover job, and the third argument is a fixed false.
      FailoverJob failoverJob = jobFactory.mkFailoverJob(replicationInfo,
            migrationSettings.toFailoverSettings(), false, runtimeConfig.isOptimizeReverse());

      // storeSourceContentIds receives the failover job's RecoveryInfo and returns it, possibly
      // enriched, as this job's result.
      return childJob(failoverJob, jobExecution, 80, 99, this::storeSourceContentIds);
   }

   /**
    * save the source disk content ids to the replication repo.
    */
   protected RecoveryInfo storeSourceContentIds(RecoveryInfo result) {
      // When reverse optimization is off, the failover result is returned unchanged and nothing is
      // written to the repo.
      if (runtimeConfig.isOptimizeReverse()) {
         Set<UUID> excludedDisks = replicationRepo.findExcludedDisks(replicationInfo.id);
         ReplicatorInfo sourceReplicator = findReplicator(replicationInfo.settings.sourceLocation.replicatorId);
         final Map<UUID, String> sourceDiskContentIds;
         try (ReplicatorClient client = replicatorConnector.acquire(sourceReplicator)) {
            // Disks that are excluded from the replication or have no content id are dropped, and
            // Collectors.toMap throws IllegalStateException if two remaining disks share a uuid.
            // For example, disk A with content x, disk B excluded and disk C with no content id
            // produce the map {A=x}.
            sourceDiskContentIds = client.getVm(currentOwner(), replicationInfo.settings.vcId, replicationInfo.settings.vmId).disks.stream()
                  .filter(d -> !excludedDisks.contains(d.uuid) && d.contentId != null)
                  .collect(Collectors.toMap(k -> k.uuid, v -> v.contentId));
         }

         replicationRepo.setRecoveredDisks(replicationInfo.id, sourceDiskContentIds);

         // The deadline is the current time plus the configured lifespan. For
         // example, 1000 plus 500 gives 1500.
         result = result
               .withOptimizeUntil(System.currentTimeMillis() + runtimeConfig.getOptimizeReverseLifespan())
               .withIsMigration(replicationInfo.settings.isMigration);
      }

      return result;
   }

   @Override
   public void onCompleted(Task<RecoveryInfo> completedTask) {
      // Releases the lock taken in execute once the whole migration chain completes.
      releaseLock();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("migrate", "replication", replicationInfo.id);
   }
}
