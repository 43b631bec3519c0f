/*
 * Deletes a replication in steps: cancel outstanding syncs, destroy the destination copy, destroy
 * the source copy, then delete the stored record and clear its cached config and metrics. A
 * destroy call may return a remote task; nextStep waits on it and continues with the next method,
 * and progress is reported at 50 and 90. A failure on either replicator becomes a warning and the
 * job carries on, so the local record is deleted even when a replicator cannot be reached. Locking
 * is optional; when used, a lock timeout is also only a warning and the steps run anyway.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.common.model.StopSettings;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.exceptions.FailedToRemoveDestinationReplication;
import com.vmware.h4.manager.api.exceptions.FailedToRemoveSourceReplication;
import com.vmware.h4.manager.api.exceptions.LockTimeoutException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationSettings;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.replication.sync.SyncManager;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.rrdb.DiskUsageService;
import com.vmware.h4.manager.rrdb.TrafficService;
import com.vmware.h4.manager.services.VmConfigCache;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StopReplicationJob extends BaseReplicationJob implements Job<Void>,
      JobListener<Void> {

   private static final Logger log = LoggerFactory.getLogger(StopReplicationJob.class);

   private final ReplicationInfo replicationInfo;
   private final StopSettings stopSettings;
   /**
    * When false, execute runs onLock at once and onCompleted releases nothing.
    */
   private final boolean needsLocking;
   /**
    * Chooses deleteAndStoreById over deleteById in sourceStopped.
    */
   private final boolean storeDeletedReplication;
   /**
    * Set at the start of execute so that the later steps, which run as continuations, can report
    * progress and warnings; onLock and destinationStopped depend on it being assigned first.
    */
   private JobExecution<Void> jobExecution;

   @Autowired
   protected DestinationStateRepo destinationStateRepo;

   @Autowired
   protected SourceStateRepo sourceStateRepo;

   @Autowired
   protected VmConfigCache vmConfigCache;

   @Autowired
   protected SyncManager syncManager;

   @Autowired
   protected TrafficService trafficService;

   @Autowired
   protected DiskUsageService diskUsageService;

   public StopReplicationJob(ReplicationInfo replicationInfo, StopSettings stopSettings,
         boolean needsLocking, boolean storeDeletedReplication) {
      this.replicationInfo = replicationInfo;
      this.stopSettings = stopSettings;
      this.needsLocking = needsLocking;
      this.storeDeletedReplication = storeDeletedReplication;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      this.jobExecution = jobExecution;
      log.debug("Stopping replication {} with settings {}", replicationInfo, stopSettings);

      if (!needsLocking) {
         return onLock();
      }

      Job<Void> nextStep = unused -> onLock();
      // This JobLock replaces the inherited locker for this job so that a timeout does not fail
      // it: fail logs, records a LockTimeoutException as a warning and resumes with the same
      // nextStep a granted lock would run.
      this.replicationLocker =
            new JobLock(this.jobEngine, this.lockManager, ThreadConfig.THREAD_CONFIGURERS) {
               protected void fail(JobExecution<?> execution, Exception lockTimeout) {
                  StopReplicationJob.log.warn("Ignoring lock timeout on replication: {}",
                        StopReplicationJob.this.replicationInfo.id);
                  jobExecution.onWarning(
                        new LockTimeoutException(StopReplicationJob.this.replicationInfo.id), null);
                  jobEngine.resume(jobExecution, nextStep);
               }
            };
      return lock(replicationInfo.id, jobExecution, nextStep);
   }

   public Void onLock() {
      // The destination replicator is looked up before syncs are cancelled, so a lookup failure
      // aborts the job before anything has changed.
      ReplicatorInfo destReplicator =
            findReplicator(replicationInfo.settings.destinationLocation.replicatorId);

      /*
       * Cancel any outstanding syncs prior to stopping the replication.
       */
      syncManager.cancelOutstandingSyncs(replicationInfo.id);

      // Stays null when the destroy call throws, and also if it returns null; in both cases the
      // job does not wait and goes straight on to the source.
      ApiTask<Void> task = null;
      // Destroy the destination replication.
      try (ReplicatorClient client = replicatorConnector.acquire(destReplicator)) {
         task = client.destroyDestination(currentOwner(), replicationInfo.id,
               stopSettings.diskCleanup, true);
      } catch (Exception e) {
         log.warn("Failed to destroy destination for {} in replicator {}",
               replicationInfo.id, destReplicator.id, e);
         jobExecution.onWarning(new FailedToRemoveDestinationReplication(replicationInfo.id), e);
      }

      if (task == null) {
         return destinationStopped();
      }

      // When the destination task ends, destinationStopped runs; if the task fails, a warning is
      // recorded and the job resumes with destinationStopped anyway, so the source is still
      // destroyed.
      return nextStep(jobExecution, task, destReplicator.id, 50,
            unused -> destinationStopped(),e -> {
               jobExecution.onWarning(
                     new FailedToRemoveDestinationReplication(replicationInfo.id), e);
               jobEngine.resume(jobExecution, unused -> destinationStopped());
            });
   }

   /**
    * Continues after the destination replication has been destroyed.
    */
   protected Void destinationStopped() {
      // Reported whether or not the destination was actually removed.
      jobExecution.onProgress(50);
      ReplicationSettings settings = replicationInfo.settings;
      ReplicatorInfo sourceReplicator = findReplicator(settings.sourceLocation.replicatorId);
      ApiTask<Void> task = null;
      // Destroy the source replication.
      try (ReplicatorClient sourceReplicatorClient = replicatorConnector.acquire(sourceReplicator)) {
         task = sourceReplicatorClient.destroySource(currentOwner(), replicationInfo.id);
      } catch (Exception e) {
         log.warn("Failed to destroy source for {} in replicator {}",
               replicationInfo.id, sourceReplicator.id, e);
         jobExecution.onWarning(new FailedToRemoveSourceReplication(replicationInfo.id), e);
      }

      // As with the destination, a throw or null task skips waiting and goes straight to the final
      // cleanup.
      if (task == null) {
         return sourceStopped(jobExecution);
      }
      // A failed source task only adds a warning; sourceStopped still runs and deletes the record.
      return nextStep(jobExecution, task, sourceReplicator.id, 90,
                  unused -> sourceStopped(jobExecution), e -> {
                     jobExecution.onWarning(new FailedToRemoveSourceReplication(replicationInfo.id),
                        e);
                     jobEngine.resume(jobExecution, unused -> sourceStopped(jobExecution));
      });
   }

   /**
    * Continues after the source replication has been destroyed.
    */
   protected Void sourceStopped(JobExecution<Void> jobExecution) {
      jobExecution.onProgress(90);

      // The record is deleted only after both replicators were asked to destroy their side.
      if (this.storeDeletedReplication) {
         this.replicationRepo.deleteAndStoreById(this.replicationInfo.id);
      } else {
         this.replicationRepo.deleteById(this.replicationInfo.id);
      }

      log.debug("Source replication stopped - {}", replicationInfo);

      /*
       * Remove any cached VM config for this replication.
       */
      vmConfigCache.remove(replicationInfo.id);

      jobExecution.touch();

      // Final traffic and disk usage samples are taken by id after the record is gone, since
      // nothing here reads the deleted record.
      trafficService.recordFinalSample(replicationInfo.id);
      diskUsageService.recordFinalSample(replicationInfo.id);

      return null;
   }

   @Override
   public void onCompleted(Task<Void> completedTask) {
      // Only releases the lock when execute asked for one.
      if (needsLocking) {
         releaseLock();
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("stop", "replication", replicationInfo.id);
   }
}
