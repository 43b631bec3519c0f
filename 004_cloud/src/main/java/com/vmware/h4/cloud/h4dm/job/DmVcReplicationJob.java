/*
 * Starts a new vCenter replication on the DM data engine. h4StartImpl builds
 * StartDmReplicationSettings from the source VM and the job settings. It submits them through a
 * manager client acquired for the replication owner and hands the task to nextStep, with
 * persistReplication as the success step. persistReplication stores the manager's replication id
 * and converts the result. It also records the reported placement datastore and completes the job.
 * A failure triggers an automatic stop through jobFactory.
 */
package com.vmware.h4.cloud.h4dm.job;

import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.job.vc.VcReplicationJob;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.SourceVmInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.StartDmReplicationSettings;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.task.rest.model.ApiTask;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmVcReplicationJob extends VcReplicationJob {
   private static final Logger log = LoggerFactory
         .getLogger(DmVcReplicationJob.class);

   public DmVcReplicationJob(CloudReplicationSettings settings,
         Optional<String> onPremAuth) {
      super(settings, false, onPremAuth);
   }

   /**
    * Variant for a replication that belongs to a vApp replication, identified by
    * vappReplicationId.
    */
   public DmVcReplicationJob(CloudReplicationSettings settings,
         String vappReplicationId, Optional<String> onPremAuth) {
      super(settings, vappReplicationId, onPremAuth);
   }

   @Override
   protected SingleVmReplicationInfo h4StartImpl(
         JobExecution<SingleVmReplicationInfo> execution,
         String mgrReplicationOwner, ReplicationLocation sourceLocation,
         ReplicationLocation destinationLocation, SourceVmInfo sourceVmInfo) {
      // Exclusions are an empty list, and both placement and shadow VM id are null. The VM job
      // passes its own placement and shadow VM id instead.
      StartDmReplicationSettings managerReplicationSettings = new StartDmReplicationSettings(
            sourceVmInfo.vcId, sourceVmInfo.vmId, settings.description,
            replicationId, Collections.emptyList(), null, sourceLocation,
            destinationLocation, settings.initialSyncTime, null);
      log.debug("H4 Manager replication settings {}",
            managerReplicationSettings);

      ApiTask<DmReplicationInfo> task;
      try (ManagerClient manager = managerConnector.acquire(mgrReplicationOwner)) {
         // An absent onPremAuth is sent as null.
         task = manager.startDmReplication(managerReplicationSettings,
               onPremAuth.orElse(null));
      }

      log.debug("Waiting for H4 Manager start replication task {}", task);

      // Only a success step is given here; 90 is passed, as 80 is in the VM variant.
      return nextStep(execution, task, 90, result -> {
         return persistReplication(result);
      });
   }

   protected SingleVmReplicationInfo persistReplication(DmReplicationInfo info) {
      log.debug("H4 manager task result: {}", info);
      // The manager id is saved first; the returned record, which now carries it, is what gets
      // converted.
      VmReplication vmReplication = vmReplicationRepo
            .updateManagerReplicationId(replicationId, info.id);

      SingleVmReplicationInfo result = dmReplicationStateProvider
            .toSingleVmReplicationInfo(vmReplication, info);

      // Only the vCenter id and datastore id from the manager's reported placement are stored; the
      // other fields are null or empty. This needs info.settings.replicationPlacement to be
      // non-null.
      vmReplicationRepo.updateDatastore(null, info.settings.replicationPlacement.vcId,
            null, info.settings.replicationPlacement.datastoreId, null, null, null,
            replicationId, Collections.emptyList());

      return complete(result);
   }

   @Override
   protected DataEngine getDataEngine() {
      return DataEngine.H4DM;
   }

   @Override
   public void onFail(Exception error) {
      // The error is not inspected; any failure asks jobFactory to auto-stop this replication.
      jobFactory.autoStopDmVcReplicationJob(replicationId);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      // Identifies the job as a "start" workflow on a "vmReplication" resource keyed by this
      // replication id.
      return new WorkflowInfo("start", "vmReplication", replicationId, null);
   }
}
