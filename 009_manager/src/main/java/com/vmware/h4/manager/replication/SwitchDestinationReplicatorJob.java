/*
 * Moves a replication's destination from its current replicator to another through a chain of
 * remote tasks. The chain is: detach on the old replicator, attach the detached replication on the
 * new one, destroy the leftover destination on the old one, then reconfigure the source
 * replicator. execute takes the replication lock, and each later step runs from a nextStep
 * callback or is rescheduled with resumeLater. State shared across steps lives in fields: the
 * replication snapshot read under the lock and two retry counters. If detach or attach fails,
 * reattachAndFail rolls back to the old replicator, and the job still ends with
 * FailedToSwitchDestinationReplicatorException.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.FailedToSwitchDestinationReplicatorException;
import com.vmware.h4.manager.api.exceptions.ReplicatorInMaintenanceModeException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.SwitchReplicatorSettings;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSourceReplicatorSettings;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.services.VmConfigCache;
import com.vmware.h4.replicator.api.AttachDestinationRequest;
import com.vmware.h4.replicator.api.AttachDestinationSettings;
import com.vmware.h4.replicator.api.replication.DetachedReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Serves as both the job and its own listener, so the lock taken in execute is released in
 * onCompleted once the task finishes.
 */
public class SwitchDestinationReplicatorJob extends BaseReplicationJob implements
      Job<ReplicationInfo>, JobListener<ReplicationInfo> {

   private static final Logger log = LoggerFactory
         .getLogger(SwitchDestinationReplicatorJob.class);

   /**
    * Delay in milliseconds, 15 seconds, used for every resumeLater retry of the attach and
    * re-attach steps.
    */
   protected static final long RETRY_DELAY = 15000;

   protected final String replicationId;
   protected final SwitchReplicatorSettings settings;
   /**
    * Shared by both attach failure paths, the failed call and the failed remote task. Each failure
    * decrements it, giving the values 2, 1, 0, so the third failure stops retrying and rolls back.
    */
   protected final AtomicInteger attachAttempts = new AtomicInteger(3);
   /**
    * Re-attach retry budget, counted the same way: the fifth failed re-attach gives up and marks
    * the replication for reload.
    */
   protected final AtomicInteger reattachAttempts = new AtomicInteger(5);
   /**
    * Snapshot read under the lock in detachFromOldReplicator; every later step reads owner, id and
    * settings from it, so it must be set before them.
    */
   protected ReplicationInfo replication;

   @Autowired
   protected LwdSettingsRepo lwdSettingsRepo;

   @Autowired
   protected SourceStateRepo sourceStateRepo;

   @Autowired
   protected DestinationStateRepo destinationStateRepo;

   @Autowired
   protected VmConfigCache vmConfigCache;

   @Autowired
   @Qualifier("jobScheduler")
   protected ScheduledExecutorService jobScheduler;

   public SwitchDestinationReplicatorJob(final String replicationId,
         final SwitchReplicatorSettings settings) {
      this.replicationId = replicationId;
      this.settings = settings;
   }

   @Override
   public ReplicationInfo execute(final JobExecution<ReplicationInfo> jobExecution) {
      // This unlocked read only serves the early no-op check; the authoritative copy is read again
      // once the lock is held.
      final ReplicationInfo replication = this.getReplication(this.replicationId);

      log.debug(
            "Switching destination replicator for replication {} from {} to {}",
            new Object[] { this.replicationId,
                  replication.settings.destinationLocation.replicatorId,
                  this.settings.newReplicatorId });
      jobExecution.onProgress(0);
      // Returns the current replication without locking or calling any replicator when the target
      // equals the assigned destination replicator.
      if (replication.settings.destinationLocation.replicatorId.equals(this.settings.newReplicatorId)) {
         return replication; // The requested destination replicator id is the same as the one already assigned.
      }
      return this.lock(this.replicationId, jobExecution, (lock) -> {
         return this.detachFromOldReplicator(jobExecution);
      });
   }

   protected ReplicationInfo detachFromOldReplicator(
         final JobExecution<ReplicationInfo> jobExecution) {
      // Re-read under the lock because the destination may have changed between the check in
      // execute and acquiring the lock. Hence the same equality test is repeated here.
      this.replication = this.getReplication(this.replicationId);
      if (this.replication.settings.destinationLocation.replicatorId
            .equals(this.settings.newReplicatorId)) {
         log.debug("The destination replicator for replication {} is already {}",
               this.replicationId, this.settings.newReplicatorId);
         return this.replication;
      }
      final ReplicatorInfo oldReplicator = this
            .findReplicator(this.replication.settings.destinationLocation.replicatorId);
      final ReplicatorInfo newReplicator = this.findReplicator(this.settings.newReplicatorId);

      // Checked before anything is detached, so a replicator in maintenance mode fails the job
      // while the replication is still intact on the old replicator.
      if (newReplicator.isInMaintenanceMode) {
         log.error("The new destination replicator {} has entered maintenance mode.",
               this.settings.newReplicatorId);
         throw new ReplicatorInMaintenanceModeException(this.settings.newReplicatorId.toString());
      }
      jobExecution.onProgress(5);
      ApiTask<DetachedReplication> task;
      // The client is closed by try-with-resources once the call returns; the detach itself keeps
      // running as a remote task.
      try (
            ReplicatorClient client = this.replicatorConnector.acquire(oldReplicator);) {
         task = client.detachDestinationReplication(this.owner(this.replication),
               this.replication.id);
      } catch (final Exception e) {
         log.error(
               "The call to detach replication {} from replicator {} failed. Trying to re-attach the replication back to it.",
               this.replicationId, oldReplicator.id, e);
         // A failed detach call leads straight to rollback: the replication is re-attached to the
         // old replicator and the job fails, with no retry of the detach.
         return this.reattachAndFail(jobExecution, oldReplicator, e);
      }
      log.debug("Detach destination replication task: {}", task);
      // On task success the callback receives the DetachedReplication and passes it on as the
      // payload of the attach. The error callback hands the rollback to the job engine through
      // resume instead of running it inline.
      return this.nextStep(jobExecution, task, oldReplicator.id, 40,
            (remoteTaskResult) -> {
               log.debug("Detached replication {} from old destination replicator {}.",
                     this.replicationId, oldReplicator.id);
               return this.attachToNewReplicator(jobExecution, oldReplicator,
                     newReplicator, remoteTaskResult);
            }, (error) -> {
               log.error(
                     "Failed to detach replication {} from replicator {}. Trying to re-attach the replication back to it.",
                     this.replicationId, oldReplicator.id, error);
               this.jobEngine.resume(jobExecution, (unused) -> {
                  return this.reattachAndFail(jobExecution, oldReplicator, error);
               });
            });
   }

   protected ReplicationInfo attachToNewReplicator(
         final JobExecution<ReplicationInfo> jobExecution,
         final ReplicatorInfo oldReplicator, final ReplicatorInfo newReplicator,
         final DetachedReplication detachedReplication) {
      log.debug("Attaching to new destination replicator {}", newReplicator.id);
      // The request combines the attach settings built from the snapshot, the detached
      // replication, the LWD settings keyed by the source replicator id, and the cached VM config
      // for this replication.
      final AttachDestinationRequest attachRequest = new AttachDestinationRequest(
            this.buildAttachSettings(), detachedReplication,
            this.lwdSettingsRepo
                  .get(this.replication.settings.sourceLocation.replicatorId),
            this.vmConfigCache.get(this.replicationId));
      jobExecution.onProgress(45);
      ApiTask<DestinationReplicationState> task;
      try (
            ReplicatorClient client = this.replicatorConnector.acquire(newReplicator);) {
         task = client.attachDestinationReplication(this.owner(this.replication),
               attachRequest);
      } catch (final Exception e) {
         log.error("The call to attach the replication {} to replicator {} failed.",
               this.replicationId, newReplicator.id, e);
         // With the counter starting at 3, the first two call failures retry after RETRY_DELAY.
         // The third logs the detached replication for manual remediation and rolls back.
         if (this.attachAttempts.decrementAndGet() <= 0) {
            log.debug("Info for manual remediation: {}", detachedReplication);
            log.debug("Trying to re-attach replication {} to the old replicator {}.",
                  this.replicationId, oldReplicator.id);
            return this.reattachAndFail(jobExecution, oldReplicator, e);
         }
         log.debug("Will retry attach for replication {} later", this.replicationId);
         // The retry reuses the same DetachedReplication and receives the resumed execution as je,
         // so repeated attempts send the same payload.
         return this.jobEngine.resumeLater(this.jobScheduler, RETRY_DELAY, jobExecution,
               (je) -> {
                  return this.attachToNewReplicator(je, oldReplicator, newReplicator,
                        detachedReplication);
               });
      }
      // On success the new DestinationReplicationState goes to cleanup. The error callback
      // decrements the same attachAttempts counter as the call-failure path above.
      return this.nextStep(jobExecution, task, newReplicator.id, 80,
            (destinationReplicationState) -> {
               return this.cleanupOldReplicator(jobExecution, oldReplicator,
                     destinationReplicationState);
            }, (error) -> {
               log.error("Failed to attach replication {} to replicator {}.",
                     this.replicationId, newReplicator.id, error);
               if (this.attachAttempts.decrementAndGet() <= 0) {
                  log.debug("Info for manual remediation: {}", detachedReplication);
                  log.debug("Trying to re-attach the replication to the old replicator {}.",
                        oldReplicator.id);
                  this.jobEngine.resume(jobExecution, (unused) -> {
                     return this.reattachAndFail(jobExecution, oldReplicator, error);
                  });
               } else {
                  log.debug("Will retry attach for replication {} later",
                        this.replicationId);
                  // Retry from the error callback is nested: resume first returns control to the
                  // job engine, which then schedules the delayed attach with resumeLater.
                  this.jobEngine.resume(jobExecution, (unused) -> {
                     return this.jobEngine.resumeLater(this.jobScheduler, RETRY_DELAY,
                           jobExecution, (je) -> {
                              return this.attachToNewReplicator(je, oldReplicator,
                                    newReplicator, detachedReplication);
                           });
                  });
               }
            });
   }

   /**
    * Rollback path that always ends in failure. It sends a precautionary detach to the new
    * replicator, then re-attaches on the old one. The original error is carried through so its
    * message goes into the final exception.
    */
   protected ReplicationInfo reattachAndFail(
         final JobExecution<ReplicationInfo> jobExecution,
         final ReplicatorInfo oldReplicator, final Exception error) {
      // Connects by the new replicator's id rather than a ReplicatorInfo. The returned task is not
      // awaited, and any exception is only logged so the re-attach below still runs.
      try (
            ReplicatorClient client = this.replicatorConnector
                  .acquire(this.settings.newReplicatorId);) {
         log.debug("Attempting precautionary detach of replication {} from new replicator.",
               this.replicationId);
         client.detachDestinationReplication(this.owner(this.replication),
               this.replicationId);
      } catch (final Exception e) {
         log.error("Precautionary detach of replication {} from new replicator {} failed.",
               this.replicationId, this.settings.newReplicatorId, e);
      }
      ApiTask<DestinationReplicationState> task = null;
      try (
            ReplicatorClient client = this.replicatorConnector.acquire(oldReplicator);) {
         // Re-attach sends only the replication id and freshly built attach settings, not the
         // DetachedReplication from the detach step.
         task = client.reattachDestinationReplication(this.owner(this.replication),
               this.replication.id, this.buildAttachSettings());
      } catch (final Exception e) {
         log.error("Unable to re-attach replication {} to replicator {}.",
               this.replicationId, oldReplicator.id, e);
         // A failed re-attach call retries after RETRY_DELAY until the budget runs out. It then
         // asks the old replicator to reload the replication and throws with the original error's
         // message.
         if (this.reattachAttempts.decrementAndGet() <= 0) {
            this.markForReload(this.replicationId, oldReplicator.id);
            throw new FailedToSwitchDestinationReplicatorException(this.replicationId,
                  oldReplicator.id.toString(), this.settings.newReplicatorId.toString(),
                  error.getMessage());
         }
         log.debug("Will retry re-attach for replication {} later", this.replicationId);
         return this.jobEngine.resumeLater(this.jobScheduler, RETRY_DELAY, jobExecution,
               (je) -> {
                  return this.reattachAndFail(je, oldReplicator, error);
               });
      }
      // On success the repository is updated with the old replicator's restored state. The job
      // still throws, because the switch itself did not happen.
      return this.nextStep(jobExecution, task, oldReplicator.id, 80, (destState) -> {
         log.debug("Successfully re-attached replication {} to replicator {}.",
               this.replicationId, oldReplicator.id);
         this.destinationStateRepo.update(this.replication,
               destState);
         throw new FailedToSwitchDestinationReplicatorException(this.replicationId,
               oldReplicator.id.toString(), this.settings.newReplicatorId.toString(),
               error.getMessage());
      }, (fail) -> {
         log.error("Re-attach of replication {} to replicator {} failed.",
               this.replicationId, oldReplicator.id, fail);
         // Exhausting the budget in the task-error callback reports failure through
         // jobExecution.onFail rather than throwing, after the same mark-for-reload step.
         if (this.reattachAttempts.decrementAndGet() <= 0) {
            this.markForReload(this.replication.id, oldReplicator.id);
            jobExecution.onFail(new FailedToSwitchDestinationReplicatorException(
                  this.replicationId, oldReplicator.id.toString(),
                  this.settings.newReplicatorId.toString(), error.getMessage()));
         } else {
            log.debug("Will retry re-attach for replication {} later",
                  this.replicationId);
            this.jobEngine.resume(jobExecution, (unused) -> {
               return this.jobEngine.resumeLater(this.jobScheduler, RETRY_DELAY,
                     jobExecution, (je) -> {
                        return this.reattachAndFail(je, oldReplicator, error);
                     });
            });
         }
      });
   }

   /**
    * Best-effort request to the given replicator to reload the destination replication. Any
    * exception is logged and swallowed, so callers go on to fail the job regardless.
    */
   protected void markForReload(final String replicationId, final UUID replicatorId) {
      log.debug("Trying to mark replication {} for reload", replicationId);
      try (
            ReplicatorClient client = this.replicatorConnector.acquire(replicatorId);) {
         client.markDestReplicationForReload(this.owner(this.replication),
               replicationId);
      } catch (final Exception e) {
         log.error("Unable to mark replication {} for reload in replicator {}",
               replicationId, replicatorId);
      }
   }

   protected ReplicationInfo cleanupOldReplicator(
         final JobExecution<ReplicationInfo> jobExecution,
         final ReplicatorInfo oldReplicator,
         final DestinationReplicationState destinationReplicationState) {
      // Records the new destination state and repoints the replication to the new replicator
      // before any cleanup. A failed cleanup below therefore leaves the switch recorded.
      this.destinationStateRepo.update(this.replication, destinationReplicationState);
      log.debug("Replication {} attached to the new destination replicator {}",
            this.replicationId, this.settings.newReplicatorId);
      this.replicationRepo.updateDestinationReplicator(this.replication.id,
            this.currentOwner(), this.isAdmin(), this.settings.newReplicatorId);
      jobExecution.onProgress(90);

      log.debug("Trying to cleanup detached replication {} in old replicator {}",
            this.replicationId, oldReplicator.id.toString());
      ApiTask<Void> destroyOldDestinationTask = null;
      try (
            ReplicatorClient client = this.replicatorConnector.acquire(oldReplicator);) {
         // Destroys the old destination with DiskCleanup.REMOVE_NONE. Only the task id is logged
         // and the task is not awaited, and a failure is logged without stopping the job.
         destroyOldDestinationTask = client.destroyDestination(
               this.owner(this.replication), this.replication.id, DiskCleanup.REMOVE_NONE, true);
         log.debug("Destroy old destination task: {}", destroyOldDestinationTask.id);
      } catch (final Exception e) {
         log.error("Unable to cleanup detached replication {} in old replicator {}",
               this.replicationId, oldReplicator.id, e);
      }
      // For a replication whose destination is recovered, the source reconfigure is skipped and
      // the stored replication is returned. Optional.get throws if it is absent.
      if (this.destinationStateRepo.isRecovered(this.replicationId)) {
         return this.replicationRepo.getReplication(this.replication.id).get();
      }
      final ReplicatorInfo sourceReplicator = this.findReplicator(
            this.replication.settings.sourceLocation.replicatorId);
      ApiTask<SourceReplicationState> task;
      // Unlike the calls above, this try has no catch, so a failure to reconfigure the source
      // propagates out of the step without rollback.
      try (
            ReplicatorClient client = this.replicatorConnector.acquire(sourceReplicator);) {
         // Reconfigures the source with the LWD settings stored for the new destination replicator
         // id, passing -1 and two nulls for the other settings.
         task = client.reconfigureSourceReplication(this.owner(this.replication),
               this.replication.id,
               new ReconfigureSourceReplicatorSettings(-1, null, null,
                     this.lwdSettingsRepo.get(this.settings.newReplicatorId)));
      }
      // This nextStep passes no error callback, so no rollback is tied here to a failed source
      // reconfigure.
      return this.nextStep(jobExecution, task, sourceReplicator.id, 95, (state) -> {
         return this.completeJob(jobExecution, state,
               sourceReplicator.id);
      });
   }

   /**
    * Final step: stores the reconfigured source state under the source replicator's id and returns
    * the replication as re-read from the repository.
    */
   protected ReplicationInfo completeJob(
         final JobExecution<ReplicationInfo> jobExecution,
         final SourceReplicationState sourceReplicationState,
         final UUID sourceReplicatorId) {
      jobExecution.onProgress(95);
      this.sourceStateRepo.update(sourceReplicatorId,
            Collections.singletonList(sourceReplicationState));
      return this.replicationRepo.getReplication(this.replication.id).get();
   }

   /**
    * Built from the snapshot field, so it fails if called before detachFromOldReplicator has set
    * the replication.
    */
   protected AttachDestinationSettings buildAttachSettings() {
      return new AttachDestinationSettings(this.replication.id,
            this.replication.settings.rpo, this.replication.settings.retentionPolicy,
            this.replication.settings.autopinInstances,
            this.replication.settings.dataConnectionType);
   }

   /**
    * Releases the lock taken in execute when the task completes.
    */
   @Override
   public void onCompleted(final Task<ReplicationInfo> completedTask) {
      this.releaseLock();
   }

   /**
    * Identifies the workflow as switchDestinationReplication on the replication with this job's
    * id.
    */
   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("switchDestinationReplication", "replication",
            this.replicationId);
   }
}
