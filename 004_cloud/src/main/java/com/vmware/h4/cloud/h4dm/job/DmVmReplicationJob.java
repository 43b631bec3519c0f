/*
 * Starts a VM replication on the DM engine. RPO and retention-policy validation are replaced by
 * empty overrides, and encrypted source VMs are rejected before the parent's start logic runs.
 * h4StartImpl builds StartDmReplicationSettings with the given placement and shadow VM id. It
 * submits them through a manager client acquired for the owner and completes through
 * persistReplication once the task succeeds. persistReplication stores the manager id and converts
 * the result, and unlike the vCenter job it stores no datastore. A failure calls
 * jobFactory.stopDmVmReplication for this replication.
 */
package com.vmware.h4.cloud.h4dm.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.job.VmReplicationJob;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.SourceVmInfo;
import com.vmware.h4.cloud.model.VcloudSeedVm;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.StartDmReplicationSettings;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmVmReplicationJob extends VmReplicationJob {
   private static final Logger log = LoggerFactory
         .getLogger(DmVmReplicationJob.class);

   /**
    * Standalone replication, not tied to a vApp replication.
    */
   public DmVmReplicationJob(CloudReplicationSettings settings,
         Optional<String> onPremAuth) {
      super(settings, false, onPremAuth);
   }

   public DmVmReplicationJob(CloudReplicationSettings settings,
         String vappReplicationId, Optional<String> onPremAuth) {
      super(settings, vappReplicationId, onPremAuth);
   }

   @Override
   protected DataEngine getDataEngine() {
      return DataEngine.H4DM;
   }

   /**
    * Empty body: every RPO value passes this check for this engine.
    */
   @Override
   protected void validateRpo(int rpo, ReplicationPolicyInfo replicationPolicy) {
      // Do not validate RPO limits for DataEngine.H4DM
   }

   /**
    * Empty body: every retention policy passes this check for this engine.
    */
   @Override
   protected void validateRetentionRules(RetentionPolicy retentionPolicy,
         ReplicationPolicyInfo replicationPolicy) {
      // Do not validate retention policy rules for DataEngine.H4DM
   }

   @Override
   protected SingleVmReplicationInfo startVmReplication(
         JobExecution<SingleVmReplicationInfo> execution,
         SourceVmDetails sourceVmDetails, String destinationSite,
         VcloudSeedVm vcloudSeedVm, VdcInfo destinationVdcInfo) {
      // Boolean.TRUE.equals treats a null flag as not encrypted; only an explicit true is
      // rejected, with the error tied to the "vmId" field and the offending id.
      if (Boolean.TRUE.equals(sourceVmDetails.sourceVmInfo.encrypted)) {
         log.error("Data Mover engine does not support encrypted vms.");
         throw new BadUserInput("vmId", sourceVmDetails.sourceVmInfo.vmId);
      }
      // The parent's start logic runs only once the encryption check has passed.
      return super.startVmReplication(execution, sourceVmDetails, destinationSite,
            vcloudSeedVm, destinationVdcInfo);
   }

   @Override
   protected SingleVmReplicationInfo h4StartImpl(
         JobExecution<SingleVmReplicationInfo> execution,
         String mgrReplicationOwner, ReplicationLocation sourceLocation,
         ReplicationLocation destinationLocation,
         ReplicationPlacement placement, SourceVmInfo sourceVmInfo,
         List<Integer> excludedDisks, VcloudSeedVm seedVm,
         boolean enableThinProvisioning, String shadowVmId) {
      // Placement and shadowVmId are forwarded and exclusions stay empty. excludedDisks, seedVm
      // and enableThinProvisioning are not put into these settings.
      StartDmReplicationSettings managerReplicationSettings = new StartDmReplicationSettings(
            sourceVmInfo.vcId, sourceVmInfo.vmId, settings.description,
            replicationId, Collections.emptyList(), placement, sourceLocation,
            destinationLocation, settings.initialSyncTime, shadowVmId);
      log.debug("H4 Manager replication settings {}",
            managerReplicationSettings);

      ApiTask<DmReplicationInfo> task;
      try (ManagerClient manager = managerConnector.acquire(mgrReplicationOwner)) {
         // An absent onPremAuth is sent as null; the client is closed once the task is returned.
         task = manager.startDmReplication(managerReplicationSettings,
               onPremAuth.orElse(null));
      }

      log.debug("Waiting for H4 Manager start replication task {}", task);

      // Progress step 80 is passed, 90 in the vCenter variant; there is no explicit error step.
      return nextStep(execution, task, 80, result -> {
         return persistReplication(result);
      });
   }

   protected SingleVmReplicationInfo persistReplication(DmReplicationInfo info) {
      log.debug("H4 manager task result: {}", info);
      // The manager id is saved before conversion, so the returned record carries it into the
      // result.
      VmReplication vmReplication = vmReplicationRepo
            .updateManagerReplicationId(replicationId, info.id);

      SingleVmReplicationInfo result = dmReplicationStateProvider
            .toSingleVmReplicationInfo(vmReplication, info);

      return complete(result);
   }

   @Override
   public void onFail(Exception error) {
      // The error is not inspected; any failure asks jobFactory to stop this VM replication.
      jobFactory.stopDmVmReplication(replicationId);
   }
}
