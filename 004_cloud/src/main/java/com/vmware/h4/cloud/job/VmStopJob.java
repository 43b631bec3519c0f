/*
 * Stops one VM replication by running a chain of asynchronous steps, each passing control to the
 * next through the job engine. The chain cleans up any failover test, deletes the replication
 * record, deletes the parent vApp record if it is now empty, untags the source on the peer site
 * and stops the replication in the manager. It then deletes the recovery placement object (RT VM
 * or independent disk) and, under a per-vApp lock, the RT vApp if it is empty. Progress runs 0, 5,
 * 10–30, 35, 45, 75, 95. Most failures after the record is deleted become warnings so cleanup
 * continues; onSuccess notifies the source peer and onCompleted releases the vApp lock.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToDeleteEmptyVappException;
import com.vmware.h4.cloud.api.exceptions.FailedToDeletePlacementObjectException;
import com.vmware.h4.cloud.api.exceptions.FailedToStopReplication;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskNotFoundException;
import com.vmware.h4.cloud.api.exceptions.RtVmNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.service.DatastoreManagementService;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.common.api.DiskCleanup;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.exceptions.LockTimeoutException;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VmStopJob extends C4BaseVmReplicationJob implements Job<Void>, JobListener<Void> {

   private static final Logger log = LoggerFactory.getLogger(VmStopJob.class);
   @Autowired
   protected ManagerConnector managerConnector;
   @Autowired
   protected DatastoreManagementService datastoreManagementService;
   @Autowired
   protected RtVmService rtVmService;
   @Autowired
   protected VcSiteRepo vcSiteRepo;

   /**
    * Set by execute and read by every later step and by onSuccess, which uses null here to tell
    * that no record was found.
    */
   protected VmReplication replicationInfo;
   protected VappReplication vappReplication;
   /**
    * Only set once acquireLock runs, so onCompleted releases a lock only on paths that tried to
    * take one.
    */
   protected JobLock vappLocker;
   /**
    * Chooses DiskCleanup.REMOVE_ALL instead of AUTO when the manager stops the replication.
    */
   private boolean removeSeedDisks;
   /**
    * When true, the record is removed with deleteAndStoreById instead of deleteById.
    */
   private boolean storeDeletedReplication;

   public VmStopJob(String replicationId, boolean removeSeedDisks, boolean storeDeletedReplication) {
      super(replicationId);
      this.removeSeedDisks = removeSeedDisks;
      this.storeDeletedReplication = storeDeletedReplication;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Stopping replication {}", replicationId);
      jobExecution.onProgress(0);

      // The lookup is filtered by the caller's principal and admin flag, so a replication the
      // caller cannot see is handled as not found.
      Optional<VmReplication> vmReplication = vmReplicationRepo.findById(replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin());
      if (vmReplication.isEmpty()) {
         log.warn("Attempt to stop a non-existent replication: {}:", replicationId);
         warnReplicationNotFound(jobExecution);
         return null;
      }
      replicationInfo = vmReplication.get();
      vappReplication = vappReplicationRepo.findById(replicationInfo.vappReplicationId).get();

      // Without a manager ID the test cleanup and manager stop are skipped, and the chain goes
      // straight from record deletion to placement cleanup.
      if (replicationInfo.managerReplicationId == null) {
         // No H4 ID - nothing to stop in the manager,
         // just delete from db and cleanup VCD
         log.warn("Replication {} has no h4 replication id.", replicationId);
         if (!deleteC4VmReplication(jobExecution)) {
            return null;
         }
         boolean parentVappDeleted = deleteVappReplicationIfEmpty(replicationInfo.vappReplicationId);
         untagSource(parentVappDeleted);
         return cleanupVcdVm(jobExecution);
      }
      // The owner is resolved before the record is deleted in the next step, because
      // stopH4Replication needs it afterwards to pick the manager connection.
      String owner = replicationOwner(replicationInfo);
      jobExecution.onProgress(5);
      // Runs after the test cleanup fork; the list of child results it receives is not used, and
      // the chain returns early if the record is already gone.
      Function<List<SingleVmReplicationInfo>, Void> nextStep = (result) -> {
         if (!deleteC4VmReplication(jobExecution)) {
            return null;
         }
         jobExecution.onProgress(35);
         boolean parentVappDeleted = deleteVappReplicationIfEmpty(replicationInfo.vappReplicationId);
         untagSource(parentVappDeleted);
         return stopH4Replication(jobExecution, owner);
      };
      return cleanupTest(jobExecution, nextStep);
   }

   /**
    * Forks the private failover-test cleanup job as a child, with progress from 10 to 30, then
    * continues the chain with nextStep.
    */
   protected Void cleanupTest(JobExecution<Void> jobExecution, Function<List<SingleVmReplicationInfo>, Void> nextStep) {
      // TODO - figure out what to do if failback test cleanup failed
      return fork(jobExecution,
                  10, 30,
                  jobFactory.mkPrivateVmCleanupFailoverTestJob(replicationId),
                  (parentExecution, succeeded, failed) -> {
                     // A failed test cleanup only adds a warning using the first failure (and its
                     // cause when that is an Exception); the stop goes on anyway.
                     if (!failed.isEmpty()) {
                        Exception firstError = failed.get(0).getError();
                        parentExecution.onWarning(firstError, (firstError != null && firstError.getCause() instanceof Exception) ? (Exception) firstError.getCause() : null);
                     }
                     // The parent execution is resumed through the engine and gets the results of
                     // the succeeded children only.
                     jobEngine.resume(parentExecution,
                                      (j) -> nextStep.apply(succeeded.stream()
                                                                   .map(task -> task.getResult())
                                                                   .collect(Collectors.toList())));
                  },
                  nextStep);
   }

   private boolean deleteC4VmReplication(JobExecution<Void> jobExecution) {
      boolean deleted = false;
      if (storeDeletedReplication) {
         // Both repository calls return the number of deleted rows; exactly 1 means this job
         // removed the record.
         deleted = vmReplicationRepo.deleteAndStoreById(replicationId) == 1;
      } else {
         deleted = vmReplicationRepo.deleteById(replicationId) == 1;
      }
      // Nothing was removed from the DB when the count is 0 or any value other than 1, and the
      // callers then stop the chain.
      if (!deleted) {
         // Nothing was removed from the DB - another stop job got there first
         log.warn("Parallel stop jobs are running for {}. Skipping further actions.", replicationId);
         warnReplicationNotFound(jobExecution);
      }
      return deleted;
   }

   private void warnReplicationNotFound(JobExecution<Void> jobExecution) {
      log.warn("VM Replication with id {} is already deleted!", replicationId);
      VmReplicationNotFoundException warning = new VmReplicationNotFoundException(replicationId);
      jobExecution.onWarning(warning, warning);
   }

   /**
    * Removes the replication tag from the source VM on the peer site, and from the source vApp too
    * when the parent vApp replication was deleted.
    */
   protected void untagSource(boolean parentVappDeleted) {
      String sourceSite = replicationInfo.sourceInfo.site;
      // A source site found in vcSiteRepo is a local vCenter site, so there is no peer to call.
      if (vcSiteRepo.exists(sourceSite)) {
         // intra-VC - nothing to untag on a peer
         return;
      }
      if (Boolean.TRUE.equals(replicationInfo.sourceInfo.isTemplate)) {
         // Source is template - we never tagged it
         return;
      }
      try (PeerClient client = peerConnector.acquire(sourceSite)) {
         client.tagVm(replicationInfo.vmId, false);
         if (parentVappDeleted) {
            client.tagVapp(replicationInfo.sourceInfo.vappId, false);
         }
      } catch (Exception e) {
         log.warn("Unable to untag VM/VApp", e);
      }
   }

   protected Void stopH4Replication(JobExecution<Void> jobExecution, String owner) {
      // Covers both null and empty IDs; the no-ID branch of execute reaches cleanupVcdVm directly
      // instead.
      if (StringUtils.isEmpty(replicationInfo.managerReplicationId)) {
         return cleanupVcdVm(jobExecution);
      }

      ApiTask<Void> mgrStopTask;
      // The manager client is closed as soon as the stop task is submitted; waiting on the task
      // happens later through nextStep.
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         mgrStopTask = stopH4ReplicationImpl(manager);
         log.debug("Waiting for H4 Manager stop replication task {}", mgrStopTask);
      } catch (ReplicationNotFoundException e) {
         log.warn("Replication {} not found in manager. Perhaps this is a reattempt to stop the replication",
                  replicationInfo.managerReplicationId);
         return cleanupVcdVm(jobExecution);
      } catch (Exception e) {
         log.warn("Unexpected error occurred during replication stop " + replicationId, e);
         return cleanupVcdVm(jobExecution);
      }
      // Waits for the manager task with progress 45; success and failure both end in cleanupVcdVm,
      // failure adding a FailedToStopReplication warning.
      return nextStep(jobExecution,
                      mgrStopTask,
                      45,
                      (result) -> {
                         log.debug("H4 manager task completed successfully: {}", mgrStopTask.id);
                         return cleanupVcdVm(jobExecution);
                      },
                      (err) -> {
                         // Do not fail if we can't remove the replication from
                         // the manager, still proceed with compute deletion.
                         log.warn("Unable to stop replication in manager.", err);
                         jobExecution.onWarning(new FailedToStopReplication(replicationId), err);
                         // The error callback cannot return the next step, so it resumes the
                         // execution through the engine to continue the chain.
                         jobEngine.resume(jobExecution, (j) -> cleanupVcdVm(jobExecution));
                      });
   }

   protected ApiTask<Void> stopH4ReplicationImpl(ManagerClient client) {
      return client.stopReplication(replicationInfo.managerReplicationId,
                                    removeSeedDisks ? DiskCleanup.REMOVE_ALL : DiskCleanup.AUTO);
   }

   /**
    * Deletes the placement object: the independent disk found by replicationId when there is no RT
    * VM, otherwise the RT VM by its ID.
    */
   protected Void cleanupVcdVm(JobExecution<Void> jobExecution) {
      String task;
      try {
         log.info("Attempting to remove placement {} for {}",
                  (replicationInfo.rtVmId == null ? "independent disk" : "RT vm " + replicationInfo.rtVmId),
                  replicationId);
         Optional<String> deleteTaskId = (replicationInfo.rtVmId == null)
               ? datastoreManagementService.deleteIndependentDisk(replicationId)
               : rtVmService.deleteRtVm(replicationInfo.rtVmId);
         // An empty task ID means there was nothing to delete. After a completed recovery that is
         // expected and the job ends here, skipping the vApp cleanup; otherwise a not-found
         // warning is added and cleanup continues.
         if (deleteTaskId.isEmpty()) {
            if (replicationInfo.recoveryState == RecoveryState.COMPLETE) {
               return null;
            }
            addFailedToRemovePlacementObjectWarning(jobExecution,
                                                    (replicationInfo.rtVmId == null)
                                                          ? new IndependentDiskNotFoundException(replicationId)
                                                          : new RtVmNotFoundException(replicationInfo.rtVmId));
            return acquireLock(jobExecution, vappReplication.rtVappId);
         }
         task = deleteTaskId.get();
      } catch (Exception e) {
         log.warn("Unable to vcd placement object", e);
         addFailedToRemovePlacementObjectWarning(jobExecution, e);
         return acquireLock(jobExecution, vappReplication.rtVappId);
      }
      // Waits for the deletion task with progress 75; success or failure both move on to the vApp
      // lock, failure also adding a warning.
      return nextStep(jobExecution, task, 75,
                      (__, ___) -> acquireLock(jobExecution, vappReplication.rtVappId),
                      (__, details, ___, error) -> {
                         log.warn("Unable to delete placement object. It might have already been deleted. {}",
                                  details,
                                  error);
                         jobEngine.resume(jobExecution, (j) -> {
                            addFailedToRemovePlacementObjectWarning(j, error);
                            return acquireLock(jobExecution, vappReplication.rtVappId);
                         });
                      });
   }

   /**
    * The argument is the RT vApp ID from vappReplication, not a replication ID; with no RT vApp
    * there is nothing to lock or delete.
    */
   protected Void acquireLock(JobExecution<Void> jobExecution, String vappReplicationId) {
      if (vappReplication.rtVappId == null) {
         return null;
      }
      vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
      // Locks named "vapp_" plus the RT vApp ID, so stop jobs of VMs in the same RT vApp run the
      // vApp cleanup one at a time.
      String lockId = "vapp_" + vappReplicationId;
      return vappLocker.lock(lockId,
                             defaultLockTimeout,
                             jobExecution.task.id.toString(),
                             jobExecution,
                             (__) -> cleanupRtVapp(jobExecution),
                             () -> {
                                log.debug("Failed to acquire lock for RT vApp creation.");
                                addLockTimeoutWarning(jobExecution);
                                jobExecution.onComplete(null);
                             });
   }

   /**
    * Runs while holding the vApp lock; deleteRtVapp returns an empty result when the vApp still
    * holds VMs, and then nothing is deleted.
    */
   protected Void cleanupRtVapp(JobExecution<Void> jobExecution) {
      String task;
      try {
         log.info("Checking whether we need to delete RT vApp {}", vappReplication.rtVappId);
         Optional<String> deleteTaskId = rtVmService.deleteRtVapp(vappReplication.rtVappId);
         if (deleteTaskId.isEmpty()) {
            log.info("VApp {} is not empty", vappReplication.rtVappId);
            return null;
         }
         task = deleteTaskId.get();
      } catch (Exception e) {
         log.info("Failed to delete {}", vappReplication.rtVappId, e);
         addVappDeletionFailureWarning(jobExecution, vappReplication.rtVappId);
         return null;
      }
      // Waits with progress 95; a failed deletion adds a FailedToDeleteEmptyVappException warning
      // and completes the job normally.
      return nextStep(jobExecution, task, 95,
                      (__, ___) -> null,
                      (__, details, ___, error) -> {
                         log.warn("Unable to delete vApp. It might have already been deleted. {}",
                                  details,
                                  error);
                         addVappDeletionFailureWarning(jobExecution, vappReplication.rtVappId);
                         jobExecution.onComplete(null);
                      });
   }

   protected void addFailedToRemovePlacementObjectWarning(JobExecution<Void> jobExecution, Exception cause) {
      jobExecution.onWarning(new FailedToDeletePlacementObjectException(replicationId),
                             cause);
   }

   protected void addLockTimeoutWarning(JobExecution<Void> jobExecution) {
      jobExecution.onWarning(new LockTimeoutException(replicationId), null);
   }

   protected void addVappDeletionFailureWarning(JobExecution<Void> jobExecution, String vappId) {
      jobExecution.onWarning(new FailedToDeleteEmptyVappException(vappId), null);
   }

   /**
    * Pushes a partialRemove update to the source peer so it sees the replication as finished
    * (DataConnectionState.FINISHED, OverallHealth.RED); failures are only logged.
    */
   @Override
   public void onSuccess(Void result) {
      if (replicationInfo == null) {
         // replication record was not found - nothing to notify
         return;
      }
      if (vcSiteRepo.exists(replicationInfo.sourceInfo.site)) {
         // intra-VC - no peers left to notify
         return;
      }
      try (PeerClient peer = peerConnector.acquire(replicationInfo.sourceInfo.site)) {
         log.info("Updating peer for the removed replication.");
         // Note: Only C4 replication information is available, not the Manager one.
         VcloudStorageProfileCache.ReplicationStoragePolicyNames policyNames = storageProfileCache.getReplicationStoragePolicyNames(replicationInfo);
         VcloudDatastoreCache.ReplicationDatastoreLocation replicationDsLocations = datastoreCache.getReplicationDatastoreLocation(replicationInfo);
         SingleVmReplicationInfo singleVmReplicationInfo = replicationInfo.toVmReplicationInfo(
               false,
               null,
               null,
               null,
               DataConnectionState.FINISHED,
               OverallHealth.RED,
               null,
               policyNames.idToName,
               computePolicyCache.getPlacementPolicyName(replicationInfo.placementPolicy),
               computePolicyCache.getSizingPolicyName(replicationInfo.sizingPolicy),
               replicationDsLocations.moIdToLocation);
         peer.pushStateToPeer(new PeerReplicationInfo(singleVmReplicationInfo, PeerReplicationInfo.UpdateType.partialRemove));
      } catch (Exception e) {
         log.warn("Could not notify source peer for the removed replication.", e);
      }
   }

   /**
    * Releases the vApp lock on completion so it is not kept when the job ends after taking it.
    */
   public void onCompleted(Task<Void> completedTask) {
      if (vappLocker != null) {
         vappLocker.releaseLock();
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // Describes the job as a "stop" on the "vmReplication" with this replication ID.
      return new WorkflowInfo("stop", "vmReplication", replicationId);
   }

}
