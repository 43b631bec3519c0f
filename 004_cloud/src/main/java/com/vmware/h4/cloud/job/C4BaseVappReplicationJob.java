/*
 * Final phase shared by vApp replication jobs. powerOn reads the stored replication, starts a
 * power-on of its recovered vApp and suspends until that task ends. waitGuestCustomization then
 * forks one wait job per VM result, and onSuccess rereads the replication record as the job's
 * result. A power-on or guest customization failure is recorded as a warning rather than failing
 * the execution, and the job still completes with the reread record.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToApplyVmGuestCustomizationException;
import com.vmware.h4.cloud.api.exceptions.FailedToPowerOnVappException;
import com.vmware.h4.cloud.api.model.VmRecoveryInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmGCStatus;
import com.vmware.h4.cloud.peer.job.WaitVmGuestCustomizationJob;
import com.vmware.h4.cloud.replication.LocalVappReplicationService;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class C4BaseVappReplicationJob extends C4ReplicationBaseJob {

   private static final Logger log = LoggerFactory.getLogger(C4BaseVappReplicationJob.class);

   protected final String replicationId;

   @Autowired
   protected LocalVappReplicationService replicationService;

   public C4BaseVappReplicationJob(String replicationId) {
      this.replicationId = replicationId;
   }

   protected VappReplicationInfo powerOn(JobExecution<VappReplicationInfo> jobExecution, List<SingleVmReplicationInfo> results) {
      // Reread because the recovered vApp id comes from the stored replication, not from results.
      VappReplicationInfo updatedReplication = replicationService.replication(replicationId);

      String vappId = updatedReplication.destination.recoveredVappId;
      log.debug("Powering on vapp {} ", vappId);
      TaskType powerOnTask = null;
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         powerOnTask = vcloud._powerOnVapp(vappId);
      } catch (Exception e) {
         Exception error;
         log.warn("Failed to power on vapp {}.", vappId, e);
         error = new FailedToPowerOnVappException(vappId);
         jobExecution.onWarning(error, e);
         return onSuccess(jobExecution, results);
      }
      // On success, progress runs up to 95 and the job then waits for guest customization; a
      // failed power-on task instead warns and skips that wait.
      return nextStep(jobExecution, powerOnTask.getId(), 95,
            (result, taskId) -> {
               log.debug("Powered on vapp {}", vappId);
               return waitGuestCustomization(jobExecution, results);
            },
            (debugInfo, details, taskId, e) -> {
               log.debug("Failed to power on vapp." + "DebugInfo = {}, details = {}, taskId = {}", debugInfo, details, taskId);
               log.warn("Failed to power on vapp {}.", vappId);
               Exception error = new FailedToPowerOnVappException(vappId);

               jobExecution.onWarning(error, e);
               // The error handler runs outside the suspended step, so it resumes the execution
               // itself to complete the job.
               jobEngine.resume(jobExecution, j -> onSuccess(jobExecution, results));
            });
   }

   protected VappReplicationInfo waitGuestCustomization(JobExecution<VappReplicationInfo> jobExecution, List<SingleVmReplicationInfo> results) {

      // Each result's recoveryInfo is cast to VmRecoveryInfo, and its vcdVmId yields one wait job
      // per VM.
      List<WaitVmGuestCustomizationJob> waitGCJobs = results.stream()
            .map(rep -> jobFactory.mkWaitGuestCustomizationJob(((VmRecoveryInfo) rep.destinationState.recoveryInfo).vcdVmId))
            .collect(Collectors.toList());
      log.debug("Spawning {} wait for Guest Customization jobs.", waitGCJobs.size());

      // Children report progress between 95 and 99. On partial failure, the statuses of succeeded
      // children are checked for failed customization, each failed child adds its error as a
      // warning, and the execution resumes to onSuccess.
      return fork(jobExecution,
            95D, 99D,
            waitGCJobs,
            (pe, st, ft) -> {
               logWarningForFailedGC(jobExecution, st.stream().map(t -> t.getResult()).collect(Collectors.toList()));
               ft.forEach(t -> jobExecution.onWarning(t.getError(), null));
               log.debug("Wait for Guest Customization failed for {} of {} tasks", ft.size(), st.size() + ft.size());
               jobEngine.resume(jobExecution, j -> onSuccess(jobExecution, results));
            },
            vmGCStatuses -> {
               logWarningForFailedGC(jobExecution, vmGCStatuses);
               return onSuccess(jobExecution, results);
            });
   }

   /**
    * Adds one FailedToApplyVmGuestCustomizationException warning per status whose gcStatus is
    * failed; the AtomicInteger lets the lambda count them, so 5 statuses with 2 failed log 3
    * complete and 2 failed.
    */
   protected void logWarningForFailedGC(JobExecution<VappReplicationInfo> jobExecution, List<VmGCStatus> vmGCStatuses) {
      AtomicInteger failCount = new AtomicInteger();
      vmGCStatuses.stream()
            .filter(gcs -> gcs.gcStatus.isFailed())
            .forEach(gcs -> {
               failCount.incrementAndGet();
               jobExecution.onWarning(new FailedToApplyVmGuestCustomizationException(gcs.vmName, gcs.vmId), null);
            });
      log.debug("Guest Customization complete for {} and failed for {} VMs", vmGCStatuses.size() - failCount.get(), failCount.get());
   }

   /**
    * results are only logged; the returned value is a fresh read of the replication by
    * replicationId.
    */
   protected VappReplicationInfo onSuccess(JobExecution<VappReplicationInfo> jobExecution, List<?> results) {
      log.trace("{} complete with result: {}", getWorkflowInfo(), results);
      VappReplicationInfo updatedReplication = replicationService.replication(replicationId);
      return updatedReplication;
   }

   protected abstract WorkflowInfo getWorkflowInfo();

}
