/*
 * Sets up an RT VM and RT vApp in vCloud Director for one VM replication, as a chain of
 * asynchronous steps joined by nextStep with rising progress values (15, 20, 30, 60, 90, 95).
 * execute checks RT VM support and takes a vApp-level lock. Under the lock, the chain either
 * reuses a recorded RT VM or deletes one in UNKNOWN status. It then deletes the independent disk,
 * reads the source VM details, creates and persists the RT VM, and puts it into an RT vApp.
 * Finally it updates the manager's shadow VM and marks the replication as using the RT VM. The
 * vmReplication and vappReplication fields carry state between steps, and onCompleted releases the
 * lock.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToDeletePlacementObjectException;
import com.vmware.h4.cloud.api.exceptions.VappLockedException;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.service.DatastoreManagementService;
import com.vmware.h4.cloud.service.DestinationCloudResolver;
import com.vmware.h4.cloud.vcloud.VcloudExtensionsHelper;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordsType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.Const;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Collections;
import java.util.Optional;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements JobListener as well as Job so that onCompleted can release the vApp lock once the
 * task ends.
 */
public class VmConfigureRtVmJob extends C4BaseVmReplicationJob implements Job<SingleVmReplicationInfo>,
      JobListener<SingleVmReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(VmConfigureRtVmJob.class);

   /**
    * Each step reads this field and some steps reassign it, so later steps depend on the entity
    * that earlier steps stored here.
    */
   protected VmReplication vmReplication;
   protected VappReplication vappReplication;

   /**
    * Created in execute only after the RT VM support check passes, so it can still be null when
    * onCompleted runs.
    */
   protected JobLock vappLocker;

   @Autowired
   protected DatastoreManagementService datastoreManagementService;

   @Autowired
   protected DestinationCloudResolver destinationCloudResolver;

   @Autowired
   protected LocalVcloudInventoryService localVcloudInventoryService;

   public VmConfigureRtVmJob(String replicationId) {
      super(replicationId);
   }

   @Override
   public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
      log.debug("Configuring RT VM for replication {}", replicationId);

      // Fails before any lock is created, which is why onCompleted must tolerate a null
      // vappLocker.
      if (!rtVmService.rtVmsSupported()) {
         log.debug("RT VMs are not supported by vCD or VCDA is not configured to use them (vcd.rt.vms=true property).");
         throw new UnsupportedOperationException();
      }

      vmReplication = vmReplication(replicationId);
      vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);

      // The key is built from the vApp replication id, so all VMs of one vApp replication contend
      // for the same lock.
      String lockId = "vapp_" + vmReplication.vappReplicationId;

      // On acquisition the chain continues in checkExistingRtVm; if the lock cannot be taken, the
      // job is failed with VappLockedException instead of throwing.
      return vappLocker.lock(lockId, defaultLockTimeout, jobExecution.task.id.toString(), jobExecution,
            v -> checkExistingRtVm(jobExecution),
            () -> {
               log.debug("Failed to acquire lock for RT VM switch.");
               jobExecution.onFail(new VappLockedException(vmReplication.vappReplicationId));
            });
   }

   protected SingleVmReplicationInfo checkExistingRtVm(JobExecution<SingleVmReplicationInfo> jobExecution) {
      // Reloaded under the lock because the replication may have changed while this job waited.
      vmReplication = vmReplication(replicationId);
      vappReplication = getVappReplicationInfo(vmReplication);

      // This job should only be executed for replications that are not currently recovered
      if (!RecoveryState.NOT_STARTED.equals(vmReplication.recoveryState)) {
         log.debug("The replication is in unsupported recovery state:  {}", vmReplication.recoveryState);
         throw new com.vmware.h4.manager.api.exceptions.IllegalStateException("recoveryState",
               vmReplication.recoveryState.name());
      }

      // A recorded RT VM id is checked against an admin VM query filtered by that id, because the
      // VM may have been removed outside this job.
      if (vmReplication.rtVmId != null) {
         try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            String filter = rtVmService.rtVmFilterBuilder().and().equals("id", vmReplication.rtVmId).build();
            QueryResultRecordsType results = vcd.query._query(QueryType.ADMIN_VM.val, QueryFormat.IDRECORDS.val, filter, null, null);

            if (!results.getRecord().isEmpty()) {
               @SuppressWarnings("unchecked")
               QueryResultAdminVMRecordType result = ((JAXBElement<QueryResultAdminVMRecordType>) results.getRecord().get(0)).getValue();

               // Any status other than UNKNOWN counts as a usable RT VM, so creation is skipped
               // and the chain goes straight to vApp construction.
               if (!Const.ResourceStatus.UNKNOWN.name().equals(result.getStatus())) {
                  log.debug("RT VM {} already configured", vmReplication.rtVmId);
                  return constructRtVApp(jobExecution, replicationOwner(vmReplication));
               } else {
                  log.debug("RT VM is in UNKNOWN state, recreating..");
                  TaskType deleteTask = vcd._deleteVM(vmReplication.rtVmId);
                  // A failed delete of the broken VM is only a warning; the job resumes with
                  // independent disk deletion, so the recreation path runs either way.
                  return nextStep(jobExecution, deleteTask.getId(), 15,
                        (object, task) -> deleteIndependentDisk(jobExecution),
                        (debugInfo, details, task, e) -> {
                           log.error("Failed to delete broken RT VM {}", vmReplication.rtVmId, details, e);
                           jobExecution.onWarning(new FailedToDeletePlacementObjectException(vmReplication.rtVmId), e);
                           jobEngine.resume(jobExecution, o -> deleteIndependentDisk(jobExecution));
                        });
               }
            } else {
               // Falls through to the full recreation path below, as if no RT VM id had been
               // recorded.
               log.debug("RT VM {} not found.", vmReplication.rtVmId);
            }
         }
      }

      return deleteIndependentDisk(jobExecution);
   }

   protected SingleVmReplicationInfo deleteIndependentDisk(JobExecution<SingleVmReplicationInfo> jobExecution) {
      // An empty Optional means no delete task was started, so the chain moves on at once without
      // waiting.
      Optional<String> deleteTaskId = datastoreManagementService.deleteIndependentDisk(replicationId);

      if (deleteTaskId.isEmpty()) {
         return getSourceVmDetails(jobExecution);
      }

      String task = deleteTaskId.get();

      // As with the VM delete, a failed disk delete only raises a warning and the chain resumes
      // with the source VM lookup.
      return nextStep(jobExecution, task, 20,
            (object, taskId) -> getSourceVmDetails(jobExecution),
            (debugInfo, details, taskId, e) -> {
               log.error("Failed to delete independent disk {}", replicationId, details, e);
               jobExecution.onWarning(new FailedToDeletePlacementObjectException(replicationId), e);
               jobEngine.resume(jobExecution, o -> getSourceVmDetails(jobExecution));
            });
   }

   protected SingleVmReplicationInfo getSourceVmDetails(JobExecution<SingleVmReplicationInfo> jobExecution) {
      String owner = replicationOwner(vmReplication);

      // For a vCenter site known locally, the source VM details are resolved synchronously; any
      // other site is queried asynchronously, and the 30% step then calls createRtVm.
      if (vcSiteRepo.exists(vmReplication.sourceInfo.site)) {
         SourceVmDetails details = resolveVcVm(new ReplicationSource.VcSourceVm(vmReplication.sourceInfo.site, vmReplication.sourceVimServerUuid,
               vmReplication.sourceVmMoref, null, vmReplication.sourceInfo.vappName, vmReplication.startupInfo), owner);
         return createRtVm(jobExecution, details, owner);
      }

      return getSourceVmDetails(jobExecution, 30, vmReplication.sourceInfo.site, vmReplication.vmId,
            result -> createRtVm(jobExecution, result, owner));
   }

   public SingleVmReplicationInfo createRtVm(JobExecution<SingleVmReplicationInfo> jobExecution, SourceVmDetails sourceVmDetails, String owner) {
      ReplicationInfo mgrReplication;

      // The manager replication supplies the excluded disk keys here and the replicated disks
      // later in persistRtVm, so it is captured once and passed along.
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         mgrReplication = manager.getReplication(vmReplication.managerReplicationId);
      }

      String rtVmName = sourceVmDetails.sourceVmInfo.vmName;

      String createVmTaskId = rtVmService.createRtVm(vmReplication.vmId, rtVmName, sourceVmDetails,
            mgrReplication.settings.excludedDiskKeys, vmReplication.storageProfile, Collections.emptyMap(),
            vappReplication.destination.vdcId, vmReplication.placementPolicy, vmReplication.sizingPolicy,
            vmReplication.destinationInfo.org, vmReplication.datastoreMoref, vmReplication.vimServer);
      return nextStep(jobExecution, createVmTaskId, 60,
            (object, taskId) -> persistRtVm(rtVmService.rtVmIdFromVappId(VcdApiUtil.urn2id(object)), mgrReplication, jobExecution, owner),
            (debugInfo, details, taskId, e) -> {
               log.debug("Creation of rt vm failed.", e);
               jobExecution.onFail(exceptionConverter.convert(e));
            });
   }

   protected SingleVmReplicationInfo persistRtVm(String rtVmId, ReplicationInfo mgrReplication, JobExecution<SingleVmReplicationInfo> jobExecution, String owner) {
      // The returned entity replaces the field, so constructRtVApp and populateShadowVm see the
      // new rtVmId.
      vmReplication = rtVmService.updateRtVmAndReplicationDisks(vmReplication, rtVmId, mgrReplication.destinationState.replicatedDisks);

      return constructRtVApp(jobExecution, owner);
   }

   protected SingleVmReplicationInfo constructRtVApp(JobExecution<SingleVmReplicationInfo> jobExecution, String owner) {
      log.info("Constructing an RT vApp..");

      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         // This is the vApp that currently holds the RT VM, which may differ from the RT vApp
         // recorded on the vApp replication.
         String rtVappId = localVcloudInventoryService.vappIdFromVmId(vmReplication.rtVmId);
         VAppType newRtVapp = vcloud.getVapp(rtVappId);

         boolean rtVappMissing = false;

         if (vappReplication.rtVappId != null) {
            String filter = rtVmService.allVappsQueryApiFilterBuilder().and().equals("id", vappReplication.rtVappId).build();
            QueryResultRecordsType results = vcloud.query._query(QueryType.ADMIN_VAPP.val, QueryFormat.IDRECORDS.val, filter, null, null);

            // A recorded RT vApp id that matches no admin vApp record is treated as if none were
            // recorded, and a new RT vApp is built.
            rtVappMissing = results.getRecord().isEmpty();

            if (rtVappMissing) {
               log.debug("Could not find RT vApp {}, constructing a new one.", vappReplication.rtVappId);
            }
         }

         if (vappReplication.rtVappId == null || rtVappMissing) {
            // With no usable RT vApp, an auto-nature (standalone) vApp is converted into one named
            // after the vApp replication descriptor; otherwise the VM's current vApp is adopted as
            // the RT vApp.
            if (newRtVapp.isAutoNature()) {
               log.info("Converting the RT VM's standalone vApp..");
               String convertStandAloneTaskId = rtVmService.convertStandaloneVmIntoVapp(vappReplication.destination.org, vappReplication.descriptor.name,
                     vmReplication.rtVmId, vcloud);
               return nextStep(jobExecution, convertStandAloneTaskId, 90,
                     (object, taskId) -> persistRtVApp(jobExecution, rtVappId, owner),
                     (debugInfo, details, taskId, e) -> {
                        log.debug("Couldn't convert standalone vApp for RT VM.", e);
                        jobExecution.onFail(exceptionConverter.convert(e));
                     });
            } else {
               log.info("The RT vApp has already been created.");
               return persistRtVApp(jobExecution, rtVappId, owner);
            }
         } else {
            // With a valid RT vApp, the VM is moved into it only if it sits in a different vApp; a
            // move failure fails the job.
            if (vappReplication.rtVappId.equals(rtVappId)) {
               log.info("The RT VM is already part of the RT vApp");
               return populateShadowVm(jobExecution, owner);
            } else {
               log.info("Moving the RT VM into RT vApp {}", vappReplication.rtVappId);
               String moveVmTaskId = rtVmService.moveVmIntoVApp(vappReplication.rtVappId, vmReplication.rtVmId, vcloud);
               return nextStep(jobExecution, moveVmTaskId, 90,
                     (object, taskId) -> populateShadowVm(jobExecution, owner),
                     (debugInfo, details, taskId, e) -> {
                        log.debug("Couldn't move the RT VM into vApp.", e);
                        jobExecution.onFail(exceptionConverter.convert(e));
                     });
            }
         }
      }
   }

   protected SingleVmReplicationInfo persistRtVApp(JobExecution<SingleVmReplicationInfo> jobExecution, String rtVappId, String owner) {
      // Stored as a plain id via urn2id, the same form the rtVappId comparison in constructRtVApp
      // uses.
      vappReplicationRepo.updateRtVApp(vmReplication.vappReplicationId, VcdApiUtil.urn2id(rtVappId));

      return populateShadowVm(jobExecution, owner);
   }

   private SingleVmReplicationInfo populateShadowVm(JobExecution<SingleVmReplicationInfo> jobExecution, String owner) {
      // Stays null when no RT VM id is recorded, and the manager is then sent a null shadow VM
      // reference.
      String rtVmMoId = null;
      if (vmReplication.rtVmId != null) {
         try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            VmType vm = vcd.getVm(vmReplication.rtVmId);
            // The vCenter managed object id is read from the VM's vCloud extension data.
            rtVmMoId = VcloudExtensionsHelper.getVmMoRefId(vm.getVCloudExtension());
         }
      }

      ApiTask<Void> updateShadowVmTaskId;
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         updateShadowVmTaskId = manager.updateShadowVm(vmReplication.managerReplicationId, rtVmMoId);
      }

      log.info("Updating shadow VM ID for {} to {}", vmReplication.id, rtVmMoId);

      // Success finishes the job; an error fails it directly with the manager's error, without
      // going through exceptionConverter.
      return nextStep(jobExecution, updateShadowVmTaskId, 95,
            (ReplicationListener.NextStep) result -> {
               log.info("Successfully updated the shadow VM ID for {}(mgr id {})", vmReplication.id, vmReplication.managerReplicationId);
               return finish();
            },
            (ReplicationListener.OnError) err -> {
               log.error("Failed to update the shadow VM ID of replication {}", vmReplication.id);
               jobExecution.onFail(err);
            });
   }

   protected SingleVmReplicationInfo finish() {
      // The use-RT-VM flag is set only here, after the shadow VM update has succeeded, so an
      // earlier failure leaves it unchanged.
      vmReplicationRepo.updateUseRtVm(vmReplication.id, true);

      return replicationStateProvider.withState(vmReplication);
   }

   @Override
   public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
      // Guards the case where execute threw before the locker was created.
      if (vappLocker != null) {
         vappLocker.releaseLock();
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("configureRtVm", "vmReplication", replicationId);
   }
}
