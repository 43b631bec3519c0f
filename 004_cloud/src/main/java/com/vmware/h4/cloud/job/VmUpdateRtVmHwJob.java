/*
 * Syncs the replica (RT) VM in vCloud with the manager's replication data: always its disks, and
 * its VM spec only while recovery has not started. execute fetches the VM and lets RtVmService
 * compute the changes in memory, stopping early when nothing changed. Otherwise it locks the vApp
 * replication and runs reconfigureRtVm. That method submits a reconfigure task and chains
 * updateRtVmAndReplicationDisks as the step that follows it. onCompleted releases the lock kept in
 * vappLocker.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.exceptions.LockTimeoutException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VmUpdateRtVmHwJob extends C4BaseJob implements Job<Void>, JobListener<Void> {
   private static final Logger log = LoggerFactory.getLogger(VmUpdateRtVmHwJob.class);

   @Autowired
   protected RtVmService rtVmService;

   @Autowired
   protected VmReplicationRepo vmReplicationRepo;

   protected VmReplication vmReplication;
   protected ReplicationInfo mgrReplication;
   protected VirtualHardware virtualHardware;
   /**
    * Stays null until execute reaches the lock step; releaseRtVappLock relies on that null to skip
    * releasing.
    */
   protected JobLock vappLocker;

   public VmUpdateRtVmHwJob(VmReplication replication, ReplicationInfo mgrReplication, VirtualHardware virtualHardware) {
      this.vmReplication = replication;
      this.mgrReplication = mgrReplication;
      this.virtualHardware = virtualHardware;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      jobExecution.onProgress(0);
      VmType rtVm;
      try (VcloudClient vcd = vcloudConnector.acquireAdminWithVersion("38.0")) {
         rtVm = vcd.getVm(vmReplication.rtVmId);
      } catch (Exception e) {
         log.error("Failed to retrieve RT VM {} for replication {}", vmReplication.rtVmId, vmReplication.id, e);
         return null;
      }
      // A null result ends the job with no reconfigure and no lock taken.
      RtVmService.RtDiskUpdateResult rtDisks = RtVmService.updateRtDisksSection(mgrReplication, rtVm);
      if (rtDisks == null) {
         return null;
      }
      boolean vmSpecUpdated = false;
      // The hardware spec is synced only while the manager reports recovery as NOT_STARTED, while
      // disk changes are considered in every state.
      if (RecoveryState.NOT_STARTED.equals(mgrReplication.destinationState.recoveryInfo.recoveryState)) {
         vmSpecUpdated = RtVmService.updateVmSpecSection(virtualHardware, rtVm);
      }
      // When neither disks nor spec changed, the job returns before creating a lock, so vappLocker
      // stays null.
      if (!(rtDisks.anyDiskUpdated || vmSpecUpdated)) {
         return null;
      }
      this.vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
      // The lock is keyed by vApp replication, so hardware updates for VMs in the same vApp run
      // one at a time.
      String lockId = "vapp_" + vmReplication.vappReplicationId;
      VmType finalRtVm = rtVm;  // copy captured by the lock callback
      // On lock timeout the job is failed with a LockTimeoutException carrying the vApp
      // replication id, and no reconfigure is sent.
      return vappLocker.lock(lockId, defaultLockTimeout, jobExecution.task.id.toString(), jobExecution, unused -> reconfigureRtVm(jobExecution, finalRtVm, rtDisks), () -> {
         log.debug("Failed to acquire lock for RT VM hw update.");
         jobExecution.onFail(new LockTimeoutException(vmReplication.vappReplicationId));
      });
   }

   protected Void reconfigureRtVm(JobExecution<Void> jobExecution, VmType rtVm, RtVmService.RtDiskUpdateResult rtDisks) {
      // Recovery state is read again from the repository after the lock is held, so a recovery
      // started while waiting still blocks the reconfigure.
      if (vmReplicationRepo.getRecoveryState(vmReplication.id).equals(RecoveryState.IN_PROGRESS)) {
         log.debug("Recovery of replication {} is in progress. Skipping hardware sync...", vmReplication.rtVmId);
         return null;
      }
      try (VcloudClient vcd = vcloudConnector.acquireAdminWithVersion("38.0")) {
         TaskType task = vcd._reconfigureVm(rtVm.getId(), rtVm);
         // The disk bookkeeping runs only as the step after the reconfigure task identified by
         // task.getId().
         return nextStep(jobExecution, task.getId(), (t, rid) -> updateRtVmAndReplicationDisks(rtDisks), 90);
      }
   }

   protected Void updateRtVmAndReplicationDisks(RtVmService.RtDiskUpdateResult rtDisks) {
      // Only a change in the set of disks triggers the refresh from the manager's replicated
      // disks; other disk edits are finished by the reconfigure alone.
      if (rtDisks.diskSetChanged) {
         rtVmService.updateRtVmAndReplicationDisks(
               vmReplication, vmReplication.rtVmId, mgrReplication.destinationState.replicatedDisks);
      }
      return null;
   }

   protected void releaseRtVappLock() {
      if (vappLocker != null) {
         vappLocker.releaseLock();
      }
   }

   /**
    * Releases the vApp lock when the task completes; a job that stopped before locking has nothing
    * to release.
    */
   public void onCompleted(Task<Void> task) {
      releaseRtVappLock();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo(
            "__private_vmUpdateRtVmHw",
            "vmReplication",
            vmReplication.id,
            true,
            null);
   }

   /**
    * Each run counts against both the global bucket and a bucket specific to RT VM hardware
    * updates.
    */
   public Set<String> getThrottlingBuckets() {
      return Set.of("global", "rtVmHardwareUpdate");
   }
}
