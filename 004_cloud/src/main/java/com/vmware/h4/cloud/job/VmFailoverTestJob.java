/*
 * Runs a test failover of one VM replication by reusing VmFailoverJob's flow and overriding only
 * the steps that differ. The manager call is failoverTest, the RT VM is switched to test failover
 * mode, and the replication's recovery state is set to TEST. The constructor maps the test
 * settings onto failover settings for the inherited steps. execute rejects replications the
 * manager already reports as recovered, validates placement, and continues in cleanupFailoverTest.
 * On failure it asks the job factory for a failover-test cleanup job.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VmReplicationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverTestSettings;
import com.vmware.h4.cloud.job.context.FailoverContext;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.client.Const;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmFailoverTestJob extends VmFailoverJob {

   private static final Logger log = LoggerFactory.getLogger(VmFailoverTestJob.class);

   protected final VmFailoverTestSettings testSettings;

   public VmFailoverTestJob(String replicationId, VmFailoverTestSettings testSettings) {
      // Power-on, instance, placement, sizing, security tag and network choices are copied from
      // the test settings; the two remaining parameters get fixed values.
      super(replicationId, new VmFailoverSettings(testSettings.powerOn, false, testSettings.instanceId,
            testSettings.placementPolicy, testSettings.sizingPolicy, testSettings.copySecurityTags,
            testSettings.vAppNetworkSettings, testSettings.vmNetworkSettings, null));

      this.testSettings = testSettings;
   }

   @Override
   public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
      log.info("Failover test for replication {} started with settings {}", replicationId, testSettings);

      FailoverContext failoverContext = initFailoverContext(jobExecution);

      // Recovery state is read from the manager rather than from the local replication entity.
      validateRecoveryState(failoverContext.vmReplication.managerReplicationId,
            failoverContext.vmReplication.recoveredVmId, failoverContext.vmReplication.destinationInfo.recoveredVappId);
      validateMixedPlacementSolution(failoverContext);

      return cleanupFailoverTest(jobExecution, failoverContext);
   }

   protected void validateRecoveryState(String managerReplicationId, String recoveredVmId, String recoveredVappId) {
      try (ManagerClient manager = managerConnector.acquire()) {
         ReplicationInfo managerReplication = manager.getReplication(managerReplicationId);

         // A replication that is already recovered can't be test failed over
         if (RecoveryState.COMPLETE.equals(managerReplication.destinationState.recoveryInfo.recoveryState)) {
            throw new VmReplicationAlreadyRecoveredException(replicationId, recoveredVmId, recoveredVappId);
         }
      }
   }

   @Override
   protected ApiTask<RecoveryInfo> h4FailoverImpl(FailoverContext failoverContext, ManagerClient manager, FailoverPlacement failoverPlacement) {
      log.info("Start test failing over manager replication {} ...", failoverContext.vmReplication.managerReplicationId);
      // The inherited placement is converted to a test placement, sync comes from the test
      // settings, and snapshots are left untouched (DO_NOTHING).
      return manager.failoverTest(failoverContext.vmReplication.managerReplicationId, false, testSettings.sync, FailoverTestPlacement.toFailoverTestPlacement(failoverPlacement),
            testSettings.instanceId, SnapshotOptions.DO_NOTHING, null);
   }

   @Override
   protected SingleVmReplicationInfo handleIndependentDisk(FailoverContext failoverContext) {
      // Bypasses the parent's independent disk handling and goes straight to the parent's import
      // into vCD.
      return super.importIntoVcd(failoverContext);
   }

   @Override
   protected String updateRtVmCall(FailoverContext failoverContext) {
      return rtVmService.updateRtState(failoverContext.vmReplication.rtVmId, Const.RtVmReplicationState.TEST_FAILOVER_MODE);
   }

   @Override
   protected String updateOpName() {
      return "switch to test mode";
   }

   @Override
   protected boolean isTestFailover() {
      return true;
   }

   @Override
   public void onFail(Exception e) {
      // Any failure hands the replication to a failover-test cleanup job created by the job
      // factory.
      jobFactory.failoverTestCleanupVmReplicationJob(replicationId);
   }

   @Override
   protected SingleVmReplicationInfo finishFailover(FailoverContext failoverContext) {
      // The result is recorded as TEST rather than a completed recovery, which keeps the
      // replication open to later test runs.
      vmReplicationRepo.updateRecoveryState(replicationId, RecoveryState.TEST);

      // The returned view is sanitized according to the caller's admin flag, and a replication the
      // caller cannot see fails with VmReplicationNotFoundException.
      return vmReplicationRepo.findById(replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin())
            .map(v -> replicationStateProvider.withState(v).sanitized(securityHolder.isAdmin()))
            .orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("failoverTest", "vmReplication", replicationId);
   }
}
