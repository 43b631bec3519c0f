/*
 * Runs the failover of one replicated VM as a chain of job steps. Each step starts a remote task
 * and passes the next method to nextStep or fork as its continuation. execute checks the
 * replication and forks a job that cleans up any earlier failover test. Then, under a lock shared
 * by every VM of the same vApp replication, the job marks the recovery IN_PROGRESS and asks the
 * manager to recover the VM. The recovered VM is either imported into a new or existing vApp after
 * its independent disk is deleted, or, when an rtVmId exists, promoted in place after its NICs are
 * rebuilt; both paths then run a series of updates where a failed update is recorded as a warning
 * and the chain moves on, until finishFailover marks the replication COMPLETE. A FailoverContext,
 * replaced through its with... methods, carries the replication records, the vCD entities and the
 * retry budgets from step to step.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToApplyVmGuestCustomizationException;
import com.vmware.h4.cloud.api.exceptions.FailedToCleanupFailoverTestException;
import com.vmware.h4.cloud.api.exceptions.FailedToConnectNicsException;
import com.vmware.h4.cloud.api.exceptions.FailedToDeletePlacementObjectException;
import com.vmware.h4.cloud.api.exceptions.FailedToPowerOnVappException;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateComputePolicies;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateGuestPropertiesException;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdatePlacementPolicy;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateSecurityTagsException;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateSizingPolicy;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateVAppNetworkServicesException;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateVappDescriptionException;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateVappOwner;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateVmDescriptionException;
import com.vmware.h4.cloud.api.exceptions.FailedToUpdateVmGuestCustomizationSettingsException;
import com.vmware.h4.cloud.api.exceptions.FailoverNotSupportedException;
import com.vmware.h4.cloud.api.exceptions.FailoverNotSupportedInMixedState;
import com.vmware.h4.cloud.api.exceptions.IndependentDiskNotFoundException;
import com.vmware.h4.cloud.api.exceptions.PlacementPolicyNotFound;
import com.vmware.h4.cloud.api.exceptions.RecoveredVmNotFoundException;
import com.vmware.h4.cloud.api.exceptions.SizingPolicyNotFound;
import com.vmware.h4.cloud.api.exceptions.StartupInfoRestorationException;
import com.vmware.h4.cloud.api.exceptions.UpdateVAppNetworkConfigException;
import com.vmware.h4.cloud.api.exceptions.VappLockedException;
import com.vmware.h4.cloud.api.exceptions.VappMetadataRestorationException;
import com.vmware.h4.cloud.api.exceptions.VmMetadataRestorationException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VmTemplateAlreadyRecoveredException;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.job.context.FailoverContext;
import com.vmware.h4.cloud.model.RecoveredNicInfo;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmGCStatus;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.replication.LocalVmReplicationService;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.service.DatastoreManagementService;
import com.vmware.h4.cloud.service.DestinationCloudResolver;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.cloud.service.VAppNetworkManagementService;
import com.vmware.h4.cloud.service.VcloudErrorHelper;
import com.vmware.h4.cloud.service.VcloudMetadataService;
import com.vmware.h4.cloud.service.VmNetworkManagementService;
import com.vmware.h4.cloud.service.VmOvfSectionService;
import com.vmware.h4.cloud.service.VmSecurityTagService;
import com.vmware.h4.cloud.service.VmStartupInfoService;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.common.security.SecretKeeper;
import com.vmware.h4.common.util.ObjectUtil;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.SuspendExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.api.inventory.ExtendedVmInfo;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.ComputePolicyType;
import com.vmware.vcloud.api.rest.schema_v1_5.GuestCustomizationSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.MetadataType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.SessionType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.api.rest.schema_v1_5.VCloudExtensionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmSpecSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ImportVmAsVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ImportVmIntoExistingVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.ImportedDiskType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VmVimInfoType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Acts both as the job body, through execute, and as its listener, through onFail and onCompleted.
 * The protected hooks isTestFailover, updateRtVmCall and updateOpName can be overridden to change
 * which branches run and which call promotes the RT VM. The injected configuration values below
 * set the delay before import and the two retry budgets that FailoverContext counts down.
 */
public class VmFailoverJob
    extends C4BaseVmReplicationJob
    implements Job<SingleVmReplicationInfo>, JobListener<SingleVmReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(VmFailoverJob.class);
   /**
    * Request parameters read across the whole chain: instance id, snapshot consolidation, power
    * on, compute policy overrides, vApp and VM network settings, security tag copying and a target
    * storage profile.
    */
   protected final VmFailoverSettings vmFailoverSettings;

   /**
    * Created in populateFailoverContext, so it is null before then; releaseVappLock checks for
    * null because onCompleted can run after execute has already failed, before any locker exists.
    */
   protected JobLock vappLocker;

   /**
    * Wait passed to runAfter before the import into vCD is attempted, once the independent disk
    * step has ended in success, failure or an already-deleted disk.
    */
   @Value("${vcd.import.delay:10000}")
   protected long vcdImportDelay;

   /**
    * Initial import retry budget handed to FailoverContext; each retry scheduled by retry lowers
    * the context's importRetryCount by one, and nothing more is scheduled once it reaches zero.
    */
   @Value("${vcd.import.retry.count:10}")
   protected int vcdImportRetryCount;

   /**
    * Wait passed to runAfter before each scheduled import retry; lock retries use a wait of zero
    * instead.
    */
   @Value("${vcd.import.retry.delay:5000}")
   protected long vcdImportRetryDelay;

   /**
    * Initial lock retry budget; with the default 15, the trace message in obtainVAppLock reports
    * attempt 1 while lockRetryCount is still 15.
    */
   @Value("${vcd.import.vapp.lock.retry.count:15}")
   protected int vappLockRetryCount;

   @Autowired
   protected VappReplicationRepo vappReplicationRepo;

   @Autowired
   protected ManagerConnector managerConnector;

   /**
    * Provides the manager placement for the independent-disk path and resolves unique vApp and VM
    * names in the destination org.
    */
   @Autowired
   protected DestinationCloudResolver destinationResolver;

   @Autowired
   protected VAppNetworkManagementService vAppNetworkingService;

   @Autowired
   protected VmNetworkManagementService vmNetworkingService;

   @Autowired
   protected VcloudMetadataService metadataService;

   @Autowired
   protected VmStartupInfoService vmStartupInfoService;

   @Autowired
   protected VcloudErrorHelper vcloudErrorHelper;

   @Autowired
   protected DatastoreManagementService datastoreManagementService;

   @Autowired
   protected VmOvfSectionService ovfSectionService;

   @Autowired
   protected VmSecurityTagService vmSecurityTagService;

   @Autowired
   protected JobFactory jobFactory;

   @Autowired
   protected SecretKeeper secretKeeper;

   @Autowired
   protected LocalVcloudInventoryService vcloudInventoryService;

   @Autowired
   protected LocalVmReplicationService vmReplicationService;

   /**
    * Supplies the disks condition, the promotion task and the disk storage policy task on the RT
    * VM path.
    */
   @Autowired
   protected RtVmService rtVmService;

   /**
    * replicationId goes to the base job, where the methods below read it as a field; the settings
    * object is stored as given.
    */
   public VmFailoverJob(String replicationId, VmFailoverSettings vmFailoverSettings) {
      super(replicationId);
      this.vmFailoverSettings = vmFailoverSettings;
   }

   /**
    * Only read-only checks run before the fork: an already COMPLETE replication returns with
    * warnings, and a migration requires an admin caller. The recovery state is not changed until
    * populateFailoverContext holds the vApp lock.
    */
   @Override
   public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
      log.debug("Failover replication {} started with settings {}.", replicationId, vmFailoverSettings);

      FailoverContext failoverContext = initFailoverContext(jobExecution);
      // The same check runs again under the lock in populateFailoverContext, because another job
      // can complete the replication while this one waits for cleanup or the lock.
      if (isAlreadyRecovered(failoverContext.vmReplication)) {
         return replicationAlreadyRecovered(jobExecution, failoverContext.vmReplication);
      }

      // A non-admin caller gets FailoverNotSupportedException for a migration replication before
      // any record is changed.
      if (failoverContext.vmReplication.isMigration && !securityHolder.isAdmin()) {
         throw new FailoverNotSupportedException();
      }

      validateMixedPlacementSolution(failoverContext);

      return cleanupFailoverTest(jobExecution, failoverContext);
   }

   protected void validateMixedPlacementSolution(FailoverContext failoverContext) {
      // A vApp replication whose VMs would split between the independent-disk import and the RT VM
      // promotion is rejected here, before the cleanup job is forked.
      if (hasMixedPlacementSolutions(failoverContext.vmReplication)) {
         log.error("Cannot failover a vApp replication with both RT VM and Independent disk placement solutions");
         throw new FailoverNotSupportedInMixedState();
      }
   }

   protected SingleVmReplicationInfo cleanupFailoverTest(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                         FailoverContext failoverContext) {
      // Forks the private cleanup-failover-test job. If it fails, the parent execution fails with
      // FailedToCleanupFailoverTestException; otherwise its results are ignored and the chain
      // continues in populateFailoverContext with the same context.
      return fork(jobExecution, 0.0, 10.0,
         jobFactory.mkPrivateVmCleanupFailoverTestJob(replicationId),
         (parentExecution, succeededTasks, failedTasks) -> parentExecution
            .onFail(new FailedToCleanupFailoverTestException()),
         (results) -> populateFailoverContext(jobExecution, failoverContext)
      );
   }

   protected FailoverContext initFailoverContext(JobExecution<SingleVmReplicationInfo> jobExecution) {
      // Builds the context with both retry budgets from configuration and the VM replication
      // record as read now; populateFailoverContext reads the record again once the lock is held.
      return new FailoverContext(jobExecution, vcdImportRetryCount, vappLockRetryCount)
         .withVmReplication(vmReplication(replicationId));
   }

   protected SingleVmReplicationInfo populateFailoverContext(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                             FailoverContext failoverContext) {
      // A new JobLock for each run; obtainVAppLock and releaseVappLock both use this field.
      this.vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);

      return obtainVAppLock(failoverContext, (unused) -> {
         // Read again rather than taken from the context, because the cleanup job or a parallel
         // failover may have changed the record since execute ran.
         VmReplication vmReplication = vmReplication(replicationId);
         if (isAlreadyRecovered(vmReplication)) {
            return replicationAlreadyRecovered(jobExecution, vmReplication);
         }

         // A requested storage profile is validated against the destination VDC before any state
         // is written; a blank profile skips the check.
         if (StringUtils.isNotBlank(vmReplication.storageProfile)) {
            validateStorageProfile(vmReplication.storageProfile, vmReplication.destinationInfo.vdcId);
         }

         // Set before the manager call. onFail puts it back to NOT_STARTED, and finishFailover
         // replaces it with COMPLETE.
         vmReplicationRepo.updateRecoveryState(replicationId, RecoveryState.IN_PROGRESS);

         // The vApp replication is fetched here for the first time; the manager client's owner and
         // the placement both depend on it.
         VappReplication vappReplication = getVappReplicationInfo(vmReplication);

         FailoverContext updatedContext = failoverContext
            .withVappReplication(vappReplication)
            .withVmReplication(vmReplication);

         // Only the independent-disk path, with no rtVmId, asks the resolver for a placement; the
         // resolver's callback touches the execution and returns null. An RT VM replication passes
         // a placement whose fields are null apart from an empty string.
         FailoverPlacement failoverPlacement = vmReplication.rtVmId == null
            ? destinationResolver.failoverPlacement(vmReplication, vappReplication, () -> {
            jobExecution.touch();
            return null;
         })
            : new FailoverPlacement(null, null, "", null, null, null, null, null);

         // the vApp lock is not held during the manager failover
         releaseVappLock();
         return h4Failover(updatedContext, failoverPlacement);
      });
   }

   protected boolean isAlreadyRecovered(VmReplication vmReplication) {
      // Only COMPLETE counts as recovered; IN_PROGRESS from another run and NOT_STARTED after
      // onFail both let this failover go ahead.
      return vmReplication.recoveryState == RecoveryState.COMPLETE;
   }

   protected boolean hasMixedPlacementSolutions(VmReplication vmReplication) {
      // Reads every VM replication of the same vApp replication and maps each to whether it lacks
      // an rtVmId; more than one distinct value means both kinds are present. For example, VMs
      // with rtVmId set, unset and set give {false, true}, count 2, so the vApp is mixed; a list
      // of one kind, or an empty list, gives at most 1.
      List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(vmReplication.vappReplicationId, null, true);
      return vmReplications.stream()
         .map(vm -> vm.rtVmId == null)
         .distinct()
         .count() > 1;
   }

   protected SingleVmReplicationInfo replicationAlreadyRecovered(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                                 VmReplication vmReplication) {
      // A recovered template id adds a template-specific warning ahead of the general
      // already-recovered warning.
      if (StringUtils.isNotBlank(vmReplication.recoveredVmTemplateId)) {
         jobExecution.onWarning(new VmTemplateAlreadyRecoveredException(
            vmReplication.id,
            vmReplication.recoveredVmTemplateId
         ), null);
      }

      jobExecution.onWarning(new VmReplicationAlreadyRecoveredException(
         vmReplication.id,
         vmReplication.recoveredVmId,
         vmReplication.destinationInfo.recoveredVappId
      ), null);

      // Ends the job with the stored record's state and warnings only, instead of failing it; the
      // result is sanitized according to whether the caller is an admin.
      return withState(vmReplication).sanitized(securityHolder.isAdmin());
   }

   protected SingleVmReplicationInfo h4Failover(FailoverContext failoverContext, FailoverPlacement failoverPlacement) {
      // The manager client is acquired for the vApp replication's owner and closed by
      // try-with-resources as soon as the task has been started; the task itself is followed
      // afterwards through nextStep.
      String owner = replicationOwner(failoverContext.vappReplication);
      ApiTask<RecoveryInfo> task;
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         task = h4FailoverImpl(failoverContext, manager, failoverPlacement);
      }
      // Success continues with onH4FailoverSuccess, which moves on to the placement step; any
      // error goes to onH4FailoverError, which can still continue the chain.
      return nextStep(
         failoverContext.jobExecution,
         task,
         60,
         (ReplicationListener.NextStep<SingleVmReplicationInfo, RecoveryInfo>) recoveryInfo -> onH4FailoverSuccess(
            failoverContext,
            recoveryInfo
         ),
         error -> onH4FailoverError(failoverContext, error)
      );
   }

   protected SingleVmReplicationInfo onH4FailoverSuccess(FailoverContext failoverContext, RecoveryInfo recoveryInfo) {
      log.info("Manager task succeeded {}", recoveryInfo);
      return updateVdcPlacementObject(failoverContext, recoveryInfo);
   }

   protected void onH4FailoverError(FailoverContext failoverContext, Exception error) {
      // An AlreadyRecoveredException carries the RecoveryInfo of the earlier recovery, so the job
      // resumes with the placement step using that info instead of failing.
      if (error instanceof AlreadyRecoveredException) {
         log.info("The replication is already failed over in h4m");
         try {
            // A SuspendExecution thrown by resume is caught and ignored, so this error callback
            // returns normally.
            jobEngine.resume(failoverContext.jobExecution, (aVoid) -> updateVdcPlacementObject(failoverContext,
               ((AlreadyRecoveredException) error).recoveryInfo()));
         } catch (SuspendExecution ignore) {}
      } else {
         // Any other manager error fails the job, and onFail then resets the recovery state.
         failoverContext.jobExecution.onFail(error);
      }
   }

   private SingleVmReplicationInfo updateVdcPlacementObject(FailoverContext failoverContext, RecoveryInfo recoveryInfo) {

      // The recovery info is stored in the context here; every later step that needs the recovered
      // VM's vcId or vmId reads it from this context.
      FailoverContext _failoverContext = failoverContext.withRecoveryInfo(recoveryInfo);
      // Without an rtVmId, the independent disk is deleted and the VM is imported into vCD. With
      // one, the job waits for rtVmService's disks condition on the RT VM, takes the vApp lock
      // again and rebuilds the RT VM's NICs from the recovered VM.
      if (failoverContext.vmReplication.rtVmId == null) {
         return handleIndependentDisk(_failoverContext);
      } else {
         return waitRtVmCondition(
            failoverContext.vmReplication.rtVmId,
            rtVmService.disksCondition(failoverContext.vmReplication.rtVmId),
            () -> obtainVAppLock(_failoverContext, this::syncNetworkSettingsNicsWithVmx),
            failoverContext.jobExecution
         );
      }
   }

   protected ApiTask<RecoveryInfo> h4FailoverImpl(FailoverContext failoverContext, ManagerClient manager,
                                                  FailoverPlacement failoverPlacement) {
      log.info("Start failing over manager replication {} ...", failoverContext.vmReplication.managerReplicationId);
      // Asks the manager to recover the replicated VM at the given placement and instance,
      // consolidating snapshots only when the settings request it; the false argument and the
      // trailing null are passed as they are.
      return manager.disasterRecovery(failoverContext.vmReplication.managerReplicationId,
         false,
         failoverPlacement,
         vmFailoverSettings.instanceId,
         vmFailoverSettings.consolidate ? SnapshotOptions.CONSOLIDATE : SnapshotOptions.DO_NOTHING, null
      );
   }

   protected SingleVmReplicationInfo handleIndependentDisk(FailoverContext failoverContext) {
      // If the delete call throws, a warning is recorded and deleteTaskId stays empty, so the flow
      // also enters the branch below and still schedules the import.
      Optional<String> deleteTaskId = Optional.empty();
      try {
         deleteTaskId = datastoreManagementService.deleteIndependentDisk(replicationId);
      } catch (Exception e) {
         log.warn("Failed to delete independent disk {}.", replicationId, e);
         failoverContext.jobExecution.onWarning(new FailedToDeletePlacementObjectException(replicationId), e);
      }
      // An empty id means no delete task is running; the import is scheduled after vcdImportDelay,
      // as it is when a delete task ends.
      if (deleteTaskId.isEmpty()) {
         // delete task has not been started because the disk is already deleted
         log.warn("Independent disk {} has been already deleted", replicationId);
         failoverContext.jobExecution.onWarning(
            new FailedToDeletePlacementObjectException(replicationId),
            new IndependentDiskNotFoundException(replicationId)
         );
         return runAfter(vcdImportDelay, failoverContext.jobExecution, (unused) -> importIntoVcd(failoverContext));
      }
      return nextStep(
         failoverContext.jobExecution,
         deleteTaskId.get(),
         97,
         (NextStep<SingleVmReplicationInfo>) (a, b) -> {
            log.debug("Deleted independent disk {}", replicationId);
            return runAfter(vcdImportDelay, failoverContext.jobExecution, (unused) -> importIntoVcd(failoverContext));
         },
         (debugInfo, details, taskId, e) -> {
            log.debug("Failed to delete independent disk."
               + "DebugInfo = {}, details = {}, taskId = {}", debugInfo, details, taskId, e);
            log.warn("Failed to delete independent disk {}.", replicationId);
            // A failed delete task is only a warning; the import is still scheduled, and the
            // SuspendExecution from runAfter is caught so the callback returns normally.
            Exception error = new FailedToDeletePlacementObjectException(replicationId);
            failoverContext.jobExecution.onWarning(error, e);
            // since we did fail, continue with the import into vCD
            try {
               runAfter(vcdImportDelay, failoverContext.jobExecution, (unused) -> importIntoVcd(failoverContext));
            } catch (SuspendExecution s) { }
         }
      );
   }

   protected SingleVmReplicationInfo importIntoVcd(FailoverContext failoverContext) {
      log.info("Importing recovered VC VM into vCD.");
      // Every import attempt, including those scheduled by retry, comes back through here and
      // takes the lock with the same per-vApp-replication id before touching vCD.
      return obtainVAppLock(failoverContext, this::importIntoVcdImpl);
   }

   protected SingleVmReplicationInfo importIntoVcdImpl(FailoverContext failoverContext) {
      log.debug("Importing recovered vm into vCD: {}", failoverContext.recoveryInfo);

      // get the vAppReplication again to account for potential changes
      failoverContext = failoverContext.withVappReplication(getVappReplicationInfo(failoverContext.vmReplication));

      // The context's vappId decides the branch: blank creates a new vApp around this VM, any
      // other value adds the VM to that existing vApp.
      return StringUtils.isBlank(failoverContext.vappId)
         ? importIntoNewVapp(failoverContext)
         : importIntoExistingVapp(failoverContext);
   }

   protected SingleVmReplicationInfo importIntoNewVapp(FailoverContext failoverContext) {
      // The name comes from destinationResolver within the destination org, so it can differ from
      // the descriptor name.
      String recoveredVappName = resolveVAppName(failoverContext);

      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         String importTaskId;
         try {
            // If _importVm throws synchronously, a retry through importIntoVcd is scheduled. When
            // retry throws SuspendExecution, the rethrow below is never reached; when no import
            // attempts remain, retry returns and the VcloudException propagates.
            importTaskId = importIntoNewVappImpl(failoverContext, vcloud, recoveredVappName);
         } catch (VcloudException ve) {
            log.warn("Failed to import the recovered VC VM into a new vCD vApp", ve);
            retry(failoverContext, this::importIntoVcd);
            throw ve;
         }
         // A successful task yields the new vApp's id, which goes to postImportIntoNewVapp. A
         // failed task is retried through retryTask, and the job fails with the task's error only
         // when no attempts remain.
         return nextStep(
            failoverContext.jobExecution,
            importTaskId,
            80,
            (NextStep<SingleVmReplicationInfo>) (vappId, taskId) -> postImportIntoNewVapp(failoverContext, vappId),
            (debugInformation, details, taskId, e) -> {
               log.warn("Task to import the recovered VC VM into a new vCD vApp has failed.", e);
               if (!retryTask(failoverContext, this::importIntoVcd)) {
                  log.error(debugInformation);
                  log.error(details);
                  log.error("Unable to import the recovered VC VM into a new vCD vApp", e);
                  failoverContext.jobExecution.onFail(e);
               }
            }
         );
      }
   }

   protected String importIntoNewVappImpl(FailoverContext failoverContext,
                                          VcloudClient vcloud,
                                          String vAppName) {
      log.debug("Creating new vApp in vdc {}", failoverContext.vappReplication.destination.vdcId);

      // The VM is moved rather than copied (sourceMove) and left powered off; powering on is a
      // later step, after guest customization, startup order and metadata have been applied.
      ImportVmAsVAppParamsType params = new ImportVmAsVAppParamsType();
      params.setName(vAppName);
      params.setDescription(failoverContext.vmReplication.vmDescription);
      params.setSourceMove(true);
      params.setPowerOn(false);
      params.setVmMoRef(failoverContext.recoveryInfo.vmId);
      params.setVmName(failoverContext.vmReplication.vmName);

      ReferenceType vdcRef = new ReferenceType();
      // References are hrefs under the client's base URI, for example baseURI + "/vdc/" + vdcId.
      vdcRef.setHref(vcloud.baseURI + "/vdc/" + failoverContext.vappReplication.destination.vdcId);
      params.setVdc(vdcRef);

      // With a storage profile set, both the VM and each of its disks, listed by
      // buildImportedDisks, are placed on that profile.
      if (StringUtils.isNotBlank(failoverContext.vmReplication.storageProfile)) {
         ReferenceType storageProfile = new ReferenceType();
         storageProfile.setHref(vcloud.baseURI + "/vdcStorageProfile/" + failoverContext.vmReplication.storageProfile);
         params.setVdcStorageProfile(storageProfile);
         params.getImportedDisk().addAll(buildImportedDisks(failoverContext, storageProfile));
      }

      VAppType vapp = vcloud._importVm(failoverContext.vmReplication.vimServer, params);
      // Only the first task attached to the returned vApp is followed.
      return vapp.getTasks().getTask().get(0).getId();
   }

   // runs op under the vApp lock; if the lock is not obtained, retries until the lock retry count is exhausted
   private SingleVmReplicationInfo obtainVAppLock(FailoverContext failoverContext,
                                                  Function<FailoverContext, SingleVmReplicationInfo> op) {
      // The id depends only on the vApp replication, so all VM failovers of one vApp use the same
      // lock.
      String lockId = "vapp_" + failoverContext.vmReplication.vappReplicationId;
      log.debug("Obtaining lock: {}", lockId);

      failoverContext.jobExecution.touch();
      // When the lock is obtained, op runs with the same context while it is held; when it is not,
      // the callback below chooses between another attempt and failing the job.
      return vappLocker.lock(
         lockId,
         defaultLockTimeout,
         failoverContext.jobExecution.task.id.toString(),
         failoverContext.jobExecution,
         (unused) -> op.apply(failoverContext),
         () -> {
            String vappReplicationId = failoverContext.vmReplication.vappReplicationId;
            if (log.isTraceEnabled()) {
               // Attempt number = configured budget minus remaining retries plus one; for example,
               // budget 15 with 13 left is attempt 3.
               log.trace("Failed to acquire lock for vApp replication after {} attempts",
                  vappLockRetryCount - failoverContext.lockRetryCount + 1
               );
            }
            // retryLock returns true when another obtainVAppLock call, with one fewer lock retry,
            // was scheduled; false means the budget is used up, and the job fails with
            // VappLockedException.
            if (!retryLock(failoverContext, op, this::obtainVAppLock)) {
               log.warn(
                  "Failed to acquire lock for vApp replication {} after {}",
                  vappReplicationId,
                  defaultLockTimeout
               );
               failoverContext.jobExecution.onFail(new VappLockedException(vappReplicationId));
            }
         }
      );
   }

   private SingleVmReplicationInfo syncNetworkSettingsNicsWithVmx(FailoverContext failoverContext) {
      ExtendedVmInfo extendedVmInfo;
      // 0. update recovered nic information with the information from the VMX file
      try (ManagerClient mgr = managerConnector.acquireAdmin()) {
         extendedVmInfo = mgr.getExtendedVmInfo(
            runtimeConfig.localSite(),
            failoverContext.recoveryInfo.vcId,
            failoverContext.recoveryInfo.vmId
         );
      }
      // Stored NIC info is read first so it can serve as a fallback when the manager reports no
      // NICs.
      List<RecoveredNicInfo> presentNics = vmReplicationRepo.getRecoveredNicsInfo(failoverContext.vmReplication.id);
      List<RecoveredNicInfo> updatedNics;
      // update stored recovered nic info with the recovery result (failover)
      if (!extendedVmInfo.nics.isEmpty()) {
         // Each manager NIC becomes a RecoveredNicInfo, flagged as failover unless this is a test,
         // with index = nicKey minus RtVmService.NIC_INDEX_DIFF; for example, key k maps to index
         // k - NIC_INDEX_DIFF. The new list replaces the stored NIC info.
         updatedNics = extendedVmInfo.nics.stream()
            .map(nic -> new RecoveredNicInfo(!isTestFailover(),
               nic.nicKey - RtVmService.NIC_INDEX_DIFF,
               nic.macAddress,
               nic.nicType.name()))
            .collect(Collectors.toList());
         vmReplicationRepo.updateRecoveredNicInfo(failoverContext.vmReplication.id, updatedNics);
      } else if (!presentNics.isEmpty() && presentNics.get(0).isFailover) {
         updatedNics = presentNics;
      } else {
         updatedNics = List.of();
      }
      return clearRtVmNics(failoverContext, updatedNics);
   }

   private SingleVmReplicationInfo clearRtVmNics(FailoverContext failoverContext,
                                                 List<RecoveredNicInfo> nicSettings) {
      String clearNwsTaskId;
      try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
         // The section is fetched, emptied and written back, so the RT VM has no NICs before they
         // are added back in a second task; the admin client is closed once the update task has
         // started.
         NetworkConnectionSectionType vmNwSection = vcd.getVmNetworkConnectionSection(failoverContext.vmReplication.rtVmId);
         // 1. update network section of RT VM to have 0 NICs
         vmNwSection.getNetworkConnection().clear();
         clearNwsTaskId = vcd._updateVmNetworkConnectionSection(failoverContext.vmReplication.rtVmId, vmNwSection).getId();
      }
      return nextStep(
         failoverContext.jobExecution,
         clearNwsTaskId,
         82,
         (object, taskId) -> {
            log.debug("Cleared network section for RT VM : {}", failoverContext.vmReplication.rtVmId);
            // 2. re-add NICs
            return syncRtVmNicsWithFailoverSettings(failoverContext, nicSettings);
         },
         (debugInformation, details, taskId, e) -> {
            log.warn("Task to clear network section of RT VM {} has failed.",
               failoverContext.vmReplication.rtVmId, e
            );
            // Unlike the later update steps, a failure to clear the network section fails the
            // whole job.
            failoverContext.jobExecution.onFail(e);
         }
      );
   }

   private SingleVmReplicationInfo syncRtVmNicsWithFailoverSettings(FailoverContext failoverContext,
                                                                    List<RecoveredNicInfo> nicSettings) {
      // An empty NIC list skips the second network section update and goes straight to the RT VM
      // update.
      if (nicSettings.isEmpty()) {
         return updateRtVm(failoverContext);
      }
      String updateVmNwSectionTask;
      try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
         NetworkConnectionSectionType vmNwSection = vcd.getVmNetworkConnectionSection(failoverContext.vmReplication.rtVmId);
         // Each NIC keeps its index, MAC and adapter type but is added disconnected, on network
         // NONE with allocation mode NONE; connecting networks is left to updateVmNics later in
         // the chain.
         nicSettings.forEach(nic -> {
            NetworkConnectionType vmNic = new NetworkConnectionType();
            vmNic.setNetworkConnectionIndex(nic.nicIndex);
            vmNic.setNetwork("NONE");
            vmNic.setIsConnected(false);
            vmNic.setMACAddress(nic.macAddress);
            vmNic.setIpAddressAllocationMode(VmNicSettings.IpAddressAllocationMode.NONE.name());
            vmNic.setNetworkAdapterType(nic.networkAdapterType);
            vmNwSection.getNetworkConnection().add(vmNic);
         });
         updateVmNwSectionTask = vcd._updateVmNetworkConnectionSection(failoverContext.vmReplication.rtVmId, vmNwSection).getId();
      }
      return nextStep(
         failoverContext.jobExecution,
         updateVmNwSectionTask,
         84,
         (object, taskId) -> {
            log.debug("Updated network section for RT VM : {}", failoverContext.vmReplication.rtVmId);
            return updateRtVm(failoverContext);
         },
         (debugInformation, details, taskId, e) -> {
            log.warn("Task to update network section of RT VM {} has failed.",
               failoverContext.vmReplication.rtVmId, e
            );
            failoverContext.jobExecution.onFail(e);
         }
      );
   }

   private SingleVmReplicationInfo updateRtVm(FailoverContext failoverContext) {
      // updateRtVmCall is the overridable hook, which promotes the RT VM here.
      String updateTaskId = updateRtVmCall(failoverContext);
      return nextStep(
         failoverContext.jobExecution,
         updateTaskId,
         86,
         (object, taskId) -> {
            log.debug("Updated({}) RT VM : {}", updateOpName(), failoverContext.vmReplication.rtVmId);
            // A test failover skips the disk storage policy reconfiguration and goes straight to
            // persisting the RT ids.
            if (isTestFailover()) {
               return persistRecoveredRtVmInfo(failoverContext);
            }
            return updateRtVmDiskStoragePolicy(failoverContext);
         },
         (debugInformation, details, taskId, e) -> {
            log.warn("Task to update({}) the RT VM {} has failed.", updateOpName(),
               failoverContext.vmReplication.rtVmId, e
            );
            failoverContext.jobExecution.onFail(e);
         }
      );
   }

   private SingleVmReplicationInfo updateRtVmDiskStoragePolicy(FailoverContext failoverContext) {
      // rtVmService builds the reconfiguration from the VM replication record and returns the id
      // of the task that applies it.
      String rtVmReconfigureDisksSPs = rtVmService.updateRtVmDiskStoragePolicies(failoverContext.vmReplication);
      return nextStep(
         failoverContext.jobExecution,
         rtVmReconfigureDisksSPs,
         88,
         (task, taskId) -> {
            log.debug("Reconfigured RT VM '{}' disk storage policies.", failoverContext.vmReplication.rtVmId);
            return persistRecoveredRtVmInfo(failoverContext);
         },
         (debugInformation, details, taskId, e) -> {
            log.warn("Task to update RT VM '{}' disk storage policies has failed.", failoverContext.vmReplication.rtVmId, e);
            // A failed storage policy task fails the job rather than being recorded as a warning.
            failoverContext.jobExecution.onFail(e);
         }
      );
   }

   protected String updateRtVmCall(FailoverContext failoverContext) {
      // Overridable hook whose task id updateRtVm follows; any override must return a task id that
      // nextStep can track.
      return rtVmService.promoteRtVm(failoverContext.vmReplication.rtVmId);
   }

   protected String updateOpName() {
      // Label used only in updateRtVm's log lines, describing what updateRtVmCall did.
      return "promote";
   }

   protected SingleVmReplicationInfo persistRecoveredRtVmInfo(FailoverContext failoverContext) {
      // store the info in local db
      vappReplicationRepo.updateRecoveredVAppId(failoverContext.vappReplication.id, failoverContext.vappReplication.rtVappId);
      vmReplicationRepo.updateRecoveredVmId(replicationId, failoverContext.vmReplication.rtVmId);
      // 3. re-fetch the vapp and vm entities from VCD so we have their latest state
      failoverContext = reloadFailoverContext(failoverContext.vappReplication.rtVappId, failoverContext.vmReplication.rtVmId, failoverContext);
      // 4. change owner of the vapp if the system user failed over the vapp
      changeVappOwner(failoverContext);
      // 5. update vApp descriptor
      return updateRtVmDescription(failoverContext.vappReplication.rtVappId, failoverContext);
   }

   protected SingleVmReplicationInfo postImportIntoNewVapp(FailoverContext failoverContext, String vappId) {
      log.debug("New vApp created: {}", vappId);

      // The returned task is against the org, with resource id containing the new vapp id.
      // The assumption is that vApp id is returned when the task succeeds.
      String updatedVappId = VcdApiUtil.urn2id(vappId);
      // The recovered vApp id is stored in its plain form, while getVcdVmId below is given the raw
      // value from the task.
      VappReplication updatedVappReplication = vappReplicationRepo
         .updateRecoveredVAppId(failoverContext.vappReplication.id, updatedVappId);

      // Loads the new vApp, requires exactly one VM in it and sets vapp, vm and vcdVmId on the
      // context; changeVappOwner and every later step read these.
      failoverContext = getVcdVmId(vappId, failoverContext);
      vmReplicationRepo.updateRecoveredVmId(replicationId, failoverContext.vcdVmId);
      changeVappOwner(failoverContext);

      // A new vApp skips the VM description step and goes to the vApp description with the updated
      // vApp replication record.
      return updateVappDescription(updatedVappId, failoverContext.withVappReplication(updatedVappReplication));
   }

   protected SingleVmReplicationInfo importIntoExistingVapp(FailoverContext failoverContext) {
      // importing into an existing vapp - we need to check whether we had already recovered.
      // It is assumed that the only way to recover a vm with the same moRef is via the Migration job,
      // so, there is no need to check whether this is a migration replication
      VmReplication vmReplication = vmReplication(failoverContext.vmReplication.id);
      if (StringUtils.isNotBlank(vmReplication.recoveredVmId)) {
         // a small edge case.
         log.info("Parallel failover is running for {}, no further actions will be performed", vmReplication);
         failoverContext.jobExecution.onWarning(
            new VmReplicationAlreadyRecoveredException(
               vmReplication.id,
               vmReplication.recoveredVmId,
               vmReplication.destinationInfo.recoveredVappId),
            null
         );
         // Returns the state of the context's record and ends the chain without changing anything
         // in vCD.
         return replicationStateProvider
            .withState(failoverContext.vmReplication)
            .sanitized(securityHolder.isAdmin());
      }
      final FailoverContext _failoverContext = failoverContext.withVmReplication(vmReplication);

      // VM ids present before the import; findImportedVm compares against them to identify the
      // newly imported VM.
      Set<String> vcdVmIds = getVcdVmIds(_failoverContext.vappId);

      String importTaskId;
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         // A VcloudException from the import is treated as success when vcloudErrorHelper says the
         // VM is already managed by vCD; any other one schedules a retry and is rethrown only when
         // no attempts remain, as in importIntoNewVapp.
         importTaskId = importIntoExistingVappImpl(_failoverContext, vcloud);
      } catch (VcloudException ve) {
         if (vcloudErrorHelper.isVmAlreadyManagedByVcd(ve)) {
            log.info("Vm {} is already managed by vCD ", _failoverContext.recoveryInfo.vmId);
            return postImportIntoExistingVapp(_failoverContext, vcdVmIds);
         } else {
            log.warn("Failed to import the recovered VC VM into vCD vApp {}.", _failoverContext.vappId, ve);
            retry(_failoverContext, this::importIntoVcd);
            throw ve;
         }
      }
      // The import task's own result is not used; the imported VM is found afterwards by comparing
      // the vApp's VMs with vcdVmIds.
      return nextStep(
         _failoverContext.jobExecution,
         importTaskId,
         80,
         (object, taskId) -> {
            log.debug("Existing vApp recomposed: {}", _failoverContext.vappId);
            return postImportIntoExistingVapp(_failoverContext, vcdVmIds);
         },
         (debugInformation, details, taskId, e) -> {
            log.warn("Task to import the recovered VC VM into vCD vApp {} has failed. ", _failoverContext.vappId, e);
            if (!retryTask(_failoverContext, this::importIntoVcd)) {
               log.error(debugInformation);
               log.error(details);
               log.error(
                  "Unable to import the recovered VC VM into vCloud Director vApp: {}",
                  _failoverContext.vappId,
                  e
               );
               _failoverContext.jobExecution.onFail(e);
            }
         }
      );
   }

   protected String importIntoExistingVappImpl(FailoverContext failoverContext,
                                               VcloudClient vcloud) {
      log.debug("Adding a new VM into the existing vApp {}", failoverContext.vappId);
      ImportVmIntoExistingVAppParamsType params = new ImportVmIntoExistingVAppParamsType();
      // Same move semantics as the new-vApp import; the VM name comes from resolveVmName, filtered
      // to the recovered vApp when its id is known.
      params.setSourceMove(true);
      params.setVmMoRef(failoverContext.recoveryInfo.vmId);
      params.setVmName(resolveVmName(failoverContext));
      params.setVmDescription(failoverContext.vmReplication.vmDescription);
      if (StringUtils.isNotBlank(failoverContext.vmReplication.storageProfile)) {
         ReferenceType storageProfile = new ReferenceType();
         storageProfile.setHref(vcloud.baseURI + "/vdcStorageProfile/" + failoverContext.vmReplication.storageProfile);
         params.setVdcStorageProfile(storageProfile);
         params.getImportedDisk().addAll(buildImportedDisks(failoverContext, storageProfile));
      }
      ReferenceType vappRef = new ReferenceType();
      // The vApp href uses the vapp- prefix, for example baseURI + "/vApp/vapp-" + vappId.
      vappRef.setHref(vcloud.baseURI + "/vApp/vapp-" + failoverContext.vappId);
      params.setVApp(vappRef);
      TaskType task = vcloud._importVmIntoVapp(failoverContext.vmReplication.vimServer, params);
      return task.getId();
   }

   protected List<ImportedDiskType> buildImportedDisks(
      FailoverContext failoverContext, ReferenceType storageProfile) {
      // Reads the recovered VM's configuration on the local site from the manager with the owner's
      // client, so the disk list matches what was recovered.
      String owner = replicationOwner(failoverContext.vappReplication);
      List<ImportedDiskType> importedDisks = new ArrayList<>();
      VmInfo vmConfig = null;
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         vmConfig = manager.getVm(
            runtimeConfig.localSite(), failoverContext.recoveryInfo.vcId, failoverContext.recoveryInfo.vmId);
      }
      // One ImportedDiskType per disk, identified by its diskKey as a string; for example, disk
      // keys 2000 and 2001 give instance ids "2000" and "2001", both on the same profile.
      for (DiskInfo disk : vmConfig.disks) {
         ImportedDiskType importedDisk = new ImportedDiskType();
         importedDisk.setInstanceId(String.valueOf(disk.diskKey));
         importedDisk.setVdcStorageProfile(storageProfile);
         importedDisks.add(importedDisk);
      }
      return importedDisks;
   }

   protected SingleVmReplicationInfo postImportIntoExistingVapp(FailoverContext failoverContext, Set<String> vcdVmIds) {
      // Finds the imported VM, stores its id as the recovered VM id and sets the owner; the
      // existing-vApp path skips both description steps and continues with compute policies.
      FailoverContext updatedFailoverContext = findImportedVm(vcdVmIds, failoverContext);
      vmReplicationRepo.updateRecoveredVmId(replicationId, updatedFailoverContext.vcdVmId);
      changeVappOwner(updatedFailoverContext);
      log.debug("Existing vApp recomposed: {}", updatedFailoverContext.vappId);
      return updateComputePolicies(updatedFailoverContext);
   }

   protected void changeVappOwner(FailoverContext failoverContext) {
      // Uses the calling user's session (acquire, not acquireAdmin) to decide the new owner. A
      // System org session leaves the owner unchanged, and a failure to read the session is only a
      // warning.
      String vAppId = VcdApiUtil.urn2id(failoverContext.vapp.getId());
      String vAppName = failoverContext.vapp.getName();
      String currentUserId;
      String currentUser;
      try (VcloudClient vcd = vcloudConnector.acquire()) {
         SessionType session = vcd.getSession();
         failoverContext.jobExecution.touch();
         currentUserId = VcdApiUtil.urn2id(session.getUserId());
         currentUser = session.getUser();
         String currentUserOrg = session.getOrg();
         if ("System".equalsIgnoreCase(currentUserOrg)) {
            log.debug("The owner of vApp {} is system, continuing...", vAppId);
            return;
         }
      } catch (Exception e) {
         log.warn("Unable to retrieve the user's session details", e);
         failoverContext.jobExecution.onWarning(new FailedToUpdateVappOwner(vAppName, vAppId), e);
         return;
      }

      // Compared by user name, ignoring case; an equal name means nothing needs changing.
      String vAppOwner = failoverContext.vapp.getOwner().getUser().getName();
      if (currentUser.equalsIgnoreCase(vAppOwner)) {
         log.debug("The owner of vApp {} is already set to {}", vAppId, currentUser);
         return;
      }

      // The change itself uses the admin client and the user id from the session; a failure is
      // recorded as a warning and the chain continues.
      try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
         vcd.changeVappOwner(vAppId, currentUserId);
         failoverContext.jobExecution.touch();
         log.info("Successfully changed the owner of vApp {} to {}", vAppId, currentUser);
      } catch (Exception e) {
         log.warn("Unable to update the recovered vApp ({}) owner", vAppId, e);
         failoverContext.jobExecution.onWarning(new FailedToUpdateVappOwner(vAppName, vAppId), e);
      }
   }

   protected String resolveVAppName(FailoverContext failoverContext) {
      // When RT VMs are supported, the resolver also receives rtVmService's all-vApps query
      // filter; otherwise the filter is null.
      return destinationResolver.resolveVappEntityName(
         failoverContext.vappReplication.destination.org,
         failoverContext.vappReplication.descriptor.name,
         rtVmService.rtVmsSupported() ? rtVmService.allVappsQueryApiFilter() : null
      );
   }

   protected String resolveVmName(FailoverContext failoverContext) {
      // When the recovered vApp id is known, names are resolved with the filter "container==" +
      // id; for example, vApp id abc gives container==abc, and without an id the filter is null.
      return destinationResolver.resolveVmEntityName(
         failoverContext.vappReplication.destination.org,
         failoverContext.vmReplication.vmName,
         StringUtils.isNotBlank(failoverContext.vappReplication.destination.recoveredVappId)
            ? "container==" + failoverContext.vappReplication.destination.recoveredVappId : null
      );
   }

   private String getRecoveredVmOsType(FailoverContext failoverContext) {
      String owner = replicationOwner(failoverContext.vappReplication);
      try (ManagerClient manager = managerConnector.acquire(owner)) {
         // Returns the guestId from the manager's tools info for the recovered VM;
         // updateRtVmDescription writes it as the VM's OS type.
         return manager.getVmToolsInfo(
            runtimeConfig.localSite(), failoverContext.recoveryInfo.vcId, failoverContext.recoveryInfo.vmId).guestId;
      }
   }

   private SingleVmReplicationInfo updateRtVmDescription(String vappId, FailoverContext failoverContext) {
      log.info("Updating RT VM '{}' description.", failoverContext.vmReplication.recoveredVmId);
      TaskType updateVmTask;
      try (VcloudClient vcd = vcloudConnector.acquire()) {
         // The request object carries only a name, the replication's description and, when
         // present, a spec section.
         VmType vm = new VmType();
         // use the replicated VM name when known, otherwise keep the current one
         vm.setName(StringUtils.isNotBlank(failoverContext.vmReplication.vmName)
            ? failoverContext.vmReplication.vmName : failoverContext.vm.getName());
         vm.setDescription(failoverContext.vmReplication.vmDescription);
         String osType = getRecoveredVmOsType(failoverContext);

         // If the loaded VM has a VmSpecSection, it is copied into the request with the manager's
         // guest OS type and marked modified; without one, only name and description are sent.
         failoverContext.vm.getSection().stream()
            .filter(s -> s.getValue() instanceof VmSpecSectionType)
            .findAny()
            .map(s -> (VmSpecSectionType) s.getValue())
            .map(vmSpecSectionType -> {
               vmSpecSectionType.setOsType(osType);
               vmSpecSectionType.setModified(true);
               return vcd.vcloudObjectFactory.createVmSpecSection(vmSpecSectionType);
            })
            .ifPresent(section -> vm.getSection().add(section));

         updateVmTask = vcd._reconfigureVm(failoverContext.vmReplication.recoveredVmId, vm);
      } catch (Exception e) {
         // Any failure before the task starts, including reading the OS type, becomes a warning
         // and the chain goes on to the vApp description.
         warnFailedVmDescriptionUpdate(failoverContext, e);
         return updateVappDescription(vappId, failoverContext);
      }

      return nextStep(
         failoverContext.jobExecution,
         updateVmTask.getId(),
         84,
         (unused, taskId) -> {
            // The context's vApp object receives the descriptor's description before the vApp step
            // runs.
            failoverContext.vapp.setDescription(failoverContext.vappReplication.descriptor.description);
            return updateVappDescription(vappId, failoverContext);
         },
         (debugInfo, details, task, e) -> {
            warnFailedVmDescriptionUpdate(failoverContext, e);
            // After a failed task, resume continues with the same next step the success path would
            // take.
            jobEngine.resume(failoverContext.jobExecution, (unused) -> updateVappDescription(vappId, failoverContext));
         }
      );
   }

   private SingleVmReplicationInfo updateVappDescription(String vappId, FailoverContext failoverContext) {
      log.info("Updating vApp '{}' description.", vappId);
      TaskType updateVappTask;
      try (VcloudClient vcd = vcloudConnector.acquire()) {
         VAppType vapp = new VAppType();
         // The current name is kept when it already starts with the descriptor name; for example,
         // descriptor web with vApp web-1 keeps web-1, while any other name is replaced by a
         // freshly resolved one.
         vapp.setName(failoverContext.vapp.getName().startsWith(failoverContext.vappReplication.descriptor.name)
            ? failoverContext.vapp.getName()
            : resolveVAppName(failoverContext));
         // A null descriptor description is sent as an empty string.
         vapp.setDescription(failoverContext.vappReplication.descriptor.description == null
            ? ""
            : failoverContext.vappReplication.descriptor.description);
         updateVappTask = vcd._updateVApp(vappId, vapp);
      } catch (Exception e) {
         // A failure before the task starts is a warning, and the chain continues with compute
         // policies.
         warnFailedVappDescriptionUpdate(failoverContext, e);
         return updateComputePolicies(failoverContext);
      }

      return nextStep(
         failoverContext.jobExecution,
         updateVappTask.getId(),
         85,
         (unused, taskId) -> {
            failoverContext.vapp.setDescription(failoverContext.vappReplication.descriptor.description);
            return updateComputePolicies(failoverContext);
         },
         (debugInfo, details, task, e) -> {
            warnFailedVappDescriptionUpdate(failoverContext, e);
            jobEngine.resume(failoverContext.jobExecution, (unused) -> updateComputePolicies(failoverContext));
         }
      );
   }

   private void warnFailedVmDescriptionUpdate(FailoverContext failoverContext, Exception cause) {
      // Reads the recovered VM id and the loaded VM's name, so failoverContext.vm must be set
      // before any description step runs.
      String vmId = failoverContext.vmReplication.recoveredVmId;
      log.warn("Failed to update the description of a RT VM with id {}", vmId);
      failoverContext.jobExecution.onWarning(
         new FailedToUpdateVmDescriptionException(failoverContext.vm.getName(), vmId), cause
      );
   }

   private void warnFailedVappDescriptionUpdate(FailoverContext failoverContext, Exception cause) {
      // Reports the recovered vApp id from the vApp replication record, together with the loaded
      // vApp's name.
      String vappId = failoverContext.vappReplication.destination.recoveredVappId;
      log.warn("Failed to update the description of a vApp with id {}", vappId);
      failoverContext.jobExecution.onWarning(
         new FailedToUpdateVappDescriptionException(failoverContext.vapp.getName(), vappId), cause
      );
   }

   private VAppNetworkSettings getVAppNetworkSettings(String vAppReplicationId) {

      // Null request settings mean no vApp network change; updateVAppNetworks then skips all
      // network steps.
      VAppNetworkSettings settings = vmFailoverSettings.vAppNetworkSettings;
      if (settings == null) {
         return null;
      }
      // Stored settings are used only when the request has no mappings and copySourceNetworks is
      // true; for example, empty mappings with copySourceNetworks true read the stored test or
      // failover settings, depending on isTestFailover.
      if ((settings.networkMappings == null || settings.networkMappings.isEmpty()) && settings.copySourceNetworks != null && settings.copySourceNetworks) {
         VAppNetworkSettings dbSettings = null;
         VAppReplicationNetworkSettings replicationNetworkSettings = vappReplicationRepo.getNetworkSettings(vAppReplicationId);
         if (isTestFailover()) {
            if (replicationNetworkSettings.failoverTestSettings != null) {
               dbSettings = replicationNetworkSettings.failoverTestSettings.vAppNetworkSettings;
            }
         } else {
            if (replicationNetworkSettings.failoverSettings != null) {
               dbSettings = replicationNetworkSettings.failoverSettings.vAppNetworkSettings;
            }
         }
         if (dbSettings != null) {
            // Stored mappings replace the request's mappings; bridge networks and bulk connect are
            // taken from storage only when the request lists no bridge networks.
            settings = settings.withNetworkMappings(dbSettings.networkMappings);
            if (settings.bridgeOrgVdcNetworks == null || settings.bridgeOrgVdcNetworks.isEmpty()) {
               settings = settings.withBridgeOrgVdcNetworks(dbSettings.bridgeOrgVdcNetworks)
                  .withBulkConnectVmNics(dbSettings.bulkConnectVmNics);
            }
         }
      }
      return settings;
   }

   private VmNetworkSettings getVmNetworkSettings(String vmReplicationId) {
      VmNetworkSettings settings = vmFailoverSettings.vmNetworkSettings;
      if (settings == null) {
         return null;
      }
      // Same rule for VM NICs: with no NICs requested and copySourceNicSettings true, the stored
      // test or failover VM settings replace the request as a whole; if that stored branch is
      // null, the request's settings are kept.
      if (settings.nics.isEmpty() && settings.copySourceNicSettings != null && settings.copySourceNicSettings) {
         VmReplicationNetworkSettings replicationNetworkSettings = vmReplicationRepo.getNetworkSettings(vmReplicationId);
         if (isTestFailover()) {
            if (replicationNetworkSettings.failoverTestSettings != null) {
               settings = replicationNetworkSettings.failoverTestSettings.vmNetworkSettings;
            }
         } else {
            if (replicationNetworkSettings.failoverSettings != null) {
               settings = replicationNetworkSettings.failoverSettings.vmNetworkSettings;
            }
         }

      }
      return settings;
   }

   private VmNetworkSettings resolveVmNicNetworks(VmNetworkSettings vmNetworkSettings, VAppNetworkSettings vAppNetworkSettings, VAppType vApp) {
      // Collects the distinct non-null network names used by the NICs, maps them to the vApp's
      // network names using the request's mappings, and rewrites each NIC's network from that map.
      Set<String> nicNetworkNames = vmNetworkSettings.nics.stream()
         .map(nic -> nic.network)
         .filter(Objects::nonNull)
         .collect(Collectors.toSet());

      Map<String, String> oldNameToNewName = vAppNetworkingService.resolveVAppNetworkNames(
         nicNetworkNames,
         ObjectUtil.firstNonNull(vAppNetworkSettings.networkMappings, Collections.emptyList()),
         vApp
      );
      List<VmNicSettings> nics = vmNetworkSettings.nics.stream()
         .map(nic -> nic.withNetwork(oldNameToNewName.get(nic.network)))
         .collect(Collectors.toList());
      return vmNetworkSettings.withNics(nics);
   }

   private SingleVmReplicationInfo updateVAppNetworks(FailoverContext failoverContext) {
      // Both settings are resolved up front; the VM settings are passed along to updateVmNics and
      // to guest customization.
      VAppNetworkSettings vAppNetworkSettings = getVAppNetworkSettings(failoverContext.vappReplication.id);
      VmNetworkSettings vmNetworkSettings = getVmNetworkSettings(failoverContext.vmReplication.id);
      // Without vApp network settings, the NIC and network service steps are skipped and guest
      // customization receives null VM settings.
      if (vAppNetworkSettings == null) {
         log.info("VApps Networks configuration is not requested.");
         return updateGuestCustomizationSettings(failoverContext, null);
      }
      log.debug("Updating VApp Networks with settings {}", vAppNetworkSettings);
      Optional<List<VAppNetworkSettings.OrgVdcNetwork>> bridgeOrgVdcNetworksOpt =
         vAppNetworkingService.getOrgVdcNetworksNames(vAppNetworkSettings.bridgeOrgVdcNetworks);

      // An empty result for the bridge network names skips the same steps, with a warning.
      if (!bridgeOrgVdcNetworksOpt.isPresent()) {
         log.warn("Unable to read org vdc network names.");
         failoverContext.jobExecution.onWarning(
            new UpdateVAppNetworkConfigException(vAppNetworkSettings.bridgeOrgVdcNetworks, failoverContext.vapp.getId(), replicationId),
            null
         );
         return updateGuestCustomizationSettings(failoverContext, null);
      }

      List<VAppNetworkSettings.OrgVdcNetwork> bridgeOrgVdcNetworks = bridgeOrgVdcNetworksOpt.get();
      final VAppNetworkSettings newVAppNetworkSettings = vAppNetworkSettings.withBridgeOrgVdcNetworks(bridgeOrgVdcNetworks);

      Optional<TaskType> updateVAppNetworksTaskOpt;
      try {
         List<VAppNetworkDescriptor> sourceNetworks = Collections.emptyList();
         // Source networks from the descriptor are recreated only when copySourceNetworks is true;
         // otherwise an empty list is passed.
         if (vAppNetworkSettings.copySourceNetworks != null && vAppNetworkSettings.copySourceNetworks) {
            sourceNetworks = ObjectUtil.firstNonNull(failoverContext.vappReplication.descriptor.networks,
               Collections.emptyList());
         }
         updateVAppNetworksTaskOpt =
            vAppNetworkingService.updateVAppNetworks(
               failoverContext.vapp,
               sourceNetworks,
               ObjectUtil.firstNonNull(vAppNetworkSettings.networkMappings, Collections.emptyList()),
               bridgeOrgVdcNetworks,
               failoverContext.vappReplication.destination.vdcId
            );
      } catch (Exception e) {
         log.warn("Failed to update VApp Networks.", e);
         failoverContext.jobExecution.onWarning(
            new UpdateVAppNetworkConfigException(bridgeOrgVdcNetworks, failoverContext.vapp.getId(), replicationId),
            e
         );
         return updateGuestCustomizationSettings(failoverContext, null);
      }

      // An empty Optional means no vApp update task was started, so the chain goes straight to the
      // VM NICs.
      if (updateVAppNetworksTaskOpt.isEmpty()) {
         return updateVmNics(failoverContext, vmNetworkSettings, newVAppNetworkSettings);
      }
      return nextStep(
         failoverContext.jobExecution,
         updateVAppNetworksTaskOpt.get().getId(),
         85,
         (object, taskId) -> {
            log.info("VApp Networks successfully updated.");
            return updateVmNics(failoverContext, vmNetworkSettings, newVAppNetworkSettings);
         },
         (debug, details, vcloudException, e) -> {
            log.debug("Failed to update vApp Networks.", e);
            // A failed vApp network task skips the NIC and network service updates and resumes at
            // guest customization with null VM settings.
            failoverContext.jobExecution.onWarning(
               new UpdateVAppNetworkConfigException(bridgeOrgVdcNetworks, failoverContext.vapp.getId(), replicationId),
               e
            );

            jobEngine.resume(
               failoverContext.jobExecution,
               (unused) -> updateGuestCustomizationSettings(failoverContext, null)
            );
         }
      );
   }

   private SingleVmReplicationInfo updateVmNics(FailoverContext failoverContext,
                                                VmNetworkSettings vmNetworkSettings,
                                                VAppNetworkSettings vAppNetworkSettings) {
      VmType vm;
      VAppType vapp;
      // Reads the VM and vApp again so the NIC update and later steps see the state left by the
      // vApp network update.
      try (VcloudClient vcd = vcloudConnector.acquire()) {
         vm = vcd.getVm(failoverContext.vcdVmId);
         vapp = vcd.getVapp(failoverContext.vappId);
      }
      failoverContext = failoverContext.withVm(vm)
         .withVapp(vapp);

      // failoverContext is reassigned above, so this unchanging copy is what the task callbacks
      // capture.
      FailoverContext updatedFailoverContext = failoverContext;
      String updateVmNicsTaskId = null;
      try {
         // Explicit VM NIC settings are used when present; otherwise, if bridge networks exist,
         // the first bridged network's name and the bulk-connect flag are passed to the legacy
         // update overload.
         if (vmNetworkSettings != null) {
            VmNetworkSettings resolvedVmNetworkSettings = resolveVmNicNetworks(vmNetworkSettings, vAppNetworkSettings, failoverContext.vapp);
            log.debug("Updating vm {} with network settings {}", vm.getId(), resolvedVmNetworkSettings);
            updateVmNicsTaskId = vmNetworkingService.updateVmNics(vm, resolvedVmNetworkSettings);
         } else {
            List<VAppNetworkSettings.OrgVdcNetwork> legacyBridgedOrgVdcNetworks = vAppNetworkSettings.bridgeOrgVdcNetworks;
            if (legacyBridgedOrgVdcNetworks.size() != 0) {
               boolean legacyBulkConnectVmNics = vAppNetworkSettings.bulkConnectVmNics;
               String vAppNetworkName = legacyBridgedOrgVdcNetworks.get(0).name;
               log.debug("Updating vm {} with legacy network settings {}", vm.getId(), vAppNetworkName);
               updateVmNicsTaskId = vmNetworkingService.updateVmNics(vm, vAppNetworkName, legacyBulkConnectVmNics);
            }
         }
      } catch (Exception e) {
         log.warn("Cannot update nics for VC vm with id {}.", failoverContext.recoveryInfo.vmId);
         failoverContext.jobExecution.onWarning(new FailedToConnectNicsException(failoverContext.vcdVmId), e);
      }
      // A null task id, whether nothing was applied or an exception occurred, goes straight to
      // network services.
      if (updateVmNicsTaskId == null) {
         return updateVAppNetworkServices(failoverContext, vmNetworkSettings);
      } else {
         return nextStep(
            failoverContext.jobExecution,
            updateVmNicsTaskId,
            87,
            (object, taskId) -> updateVAppNetworkServices(updatedFailoverContext, vmNetworkSettings),
            (debug, details, vcloudException, e) -> {
               log.warn("Cannot setup nics for VC vm with id {}.", updatedFailoverContext.recoveryInfo.vmId);
               updatedFailoverContext.jobExecution.onWarning(new FailedToConnectNicsException(updatedFailoverContext.vcdVmId), e);
               jobEngine.resume(
                  updatedFailoverContext.jobExecution,
                  (unused) -> updateVAppNetworkServices(updatedFailoverContext, vmNetworkSettings)
               );
            }
         );
      }
   }

   private SingleVmReplicationInfo updateVAppNetworkServices(FailoverContext failoverContext,
                                                             VmNetworkSettings vmNetworkSettings) {
      Optional<TaskType> updateVAppNetworkServicesTask;
      try {
         // Network services are taken from the descriptor's source networks; an empty Optional
         // means nothing needed updating.
         updateVAppNetworkServicesTask = vAppNetworkingService.updateVAppNetworkServices(
            failoverContext.vapp,
            failoverContext.vappReplication.descriptor.networks
         );
         failoverContext.jobExecution.touch();
      } catch (Exception e) {
         log.warn("Failed to update VApp Network Services.", e);
         failoverContext.jobExecution.onWarning(
            new FailedToUpdateVAppNetworkServicesException(failoverContext.vappId), e);
         return updateGuestCustomizationSettings(failoverContext, vmNetworkSettings);
      }
      if (!updateVAppNetworkServicesTask.isPresent()) {
         return updateGuestCustomizationSettings(failoverContext, vmNetworkSettings);
      }
      return nextStep(
         failoverContext.jobExecution,
         updateVAppNetworkServicesTask.get().getId(),
         89,
         (object, taskId) -> {
            log.info("VApp Network Services successfully updated.");
            return updateGuestCustomizationSettings(failoverContext, vmNetworkSettings);
         },
         (debug, details, vcloudException, e) -> {
            log.debug("Failed to update vApp Network Services.", e);
            failoverContext.jobExecution.onWarning(
               new FailedToUpdateVAppNetworkServicesException(failoverContext.vappId), e);
            jobEngine.resume(failoverContext.jobExecution,
               (unused) -> updateGuestCustomizationSettings(failoverContext, vmNetworkSettings));
         }
      );
   }

   protected SingleVmReplicationInfo updateGuestCustomizationSettings(FailoverContext failoverContext,
                                                                      VmNetworkSettings vmNetworkSettings) {

      // Null settings skip both the customization update here and the wait after power on.
      VmGuestCustomizationSettings vmGuestCustomizationSettings = getEffectiveGuestCustomizationSettings(failoverContext);
      if (vmGuestCustomizationSettings == null) {
         log.debug("No vm guest customization configured. Skipping guest customization.");
         return restoreStartupInfo(failoverContext);
      }

      // Works on the GuestCustomizationSection already present on the loaded VM; its fields are
      // overwritten from the settings and the section is sent back.
      String vmId = VcdApiUtil.urn2id(failoverContext.vm.getId());
      log.info("Updating vm guest customization settings {}", vmGuestCustomizationSettings);
      Optional<String> taskId;
      try (VcloudClient vcd = vcloudConnector.acquire()) {
         taskId = failoverContext.vm.getSection().stream().filter(s -> s.getValue() instanceof GuestCustomizationSectionType)
            .findAny().map(s -> (GuestCustomizationSectionType) s.getValue()).map(section -> {
               section.setEnabled(vmGuestCustomizationSettings.enabled);
               section.setComputerName(vmGuestCustomizationSettings.computerName);
               section.setCustomizationScript(vmGuestCustomizationSettings.customizationScript);
               section.setResetPasswordRequired(vmGuestCustomizationSettings.resetPasswordRequired);
               // The admin password is decrypted through SecretKeeper and set only when one is
               // stored and automatic generation is not on; for example, a stored password with
               // adminPasswordAuto null or false is set.
               if (vmGuestCustomizationSettings.adminPassword != null &&
                  (vmGuestCustomizationSettings.adminPasswordAuto == null || !vmGuestCustomizationSettings.adminPasswordAuto)) {
                  section.setAdminPassword(secretKeeper.decrypt(vmGuestCustomizationSettings.adminPassword));
               }
               section.setAdminPasswordAuto(vmGuestCustomizationSettings.adminPasswordAuto);
               section.setAdminPasswordEnabled(vmGuestCustomizationSettings.adminPasswordEnabled);
               // Auto logon is enabled exactly when the count is above zero; for example, count 0
               // writes 0 and disables it, count 2 enables it.
               if (vmGuestCustomizationSettings.adminAutoLogonCount != null) {
                  section.setAdminAutoLogonCount(vmGuestCustomizationSettings.adminAutoLogonCount);
                  section.setAdminAutoLogonEnabled(vmGuestCustomizationSettings.adminAutoLogonCount > 0);
               }
               // Domain credentials, name and OU are set only when joining a domain is enabled,
               // while the joinDomainEnabled flag itself is written in every case.
               if (vmGuestCustomizationSettings.joinDomainEnabled != null && vmGuestCustomizationSettings.joinDomainEnabled) {
                  if (vmGuestCustomizationSettings.domainUserPassword != null) {
                     section.setDomainUserPassword(secretKeeper.decrypt(vmGuestCustomizationSettings.domainUserPassword));
                  }
                  section.setDomainUserName(vmGuestCustomizationSettings.domainUserName);
                  section.setDomainName(vmGuestCustomizationSettings.domainName);
                  section.setMachineObjectOU(vmGuestCustomizationSettings.domainOrgUnit);
               }
               section.setJoinDomainEnabled(vmGuestCustomizationSettings.joinDomainEnabled);
               section.setUseOrgSettings(vmGuestCustomizationSettings.useOrgSettings);
               section.setChangeSid(vmGuestCustomizationSettings.changeSid);

               // The update call runs inside the Optional chain, so any exception it throws is
               // caught by the surrounding catch.
               return vcd._updateVmGuestCustomization(vmId, section).getId();
            });
      } catch (Exception e) {
         log.warn("Unable to update guest customization settings of vm {}", vmId, e);
         failoverContext.jobExecution.onWarning(
            new FailedToUpdateVmGuestCustomizationSettingsException(failoverContext.vmReplication.vmName, vmId), e);

         return restoreStartupInfo(failoverContext);
      }
      // An empty Optional means the VM had no guest customization section, which is reported as a
      // warning.
      if (!taskId.isPresent()) {
         log.warn(
            "The vm does not have GuestCustomizationSectionType. Leaving the vm guest customization settings as they are.");
         failoverContext.jobExecution.onWarning(
            new FailedToUpdateVmGuestCustomizationSettingsException(failoverContext.vmReplication.vmName, vmId), null);

         return restoreStartupInfo(failoverContext);
      }

      log.debug("Waiting for update task {}", taskId.get());
      return nextStep(
         failoverContext.jobExecution,
         taskId.get(),
         91,
         (object, unused) -> {
            log.info("Successfully updated the guest customization settings of vm {}", vmId);
            // A non-blank customization script also turns on vCD's post-customization script check
            // before the startup info is restored.
            if (StringUtils.isNotBlank(vmGuestCustomizationSettings.customizationScript)) {
               return setCheckGuestPostCustScript(failoverContext);
            } else {
               return restoreStartupInfo(failoverContext);
            }
         },
         (debugInformation, details, unusued, e) -> {
            log.warn(debugInformation);
            log.warn(details);
            log.warn("Unable to update the guest customization settings of vm {}", vmId, e);
            failoverContext.jobExecution.onWarning(
               new FailedToUpdateVmGuestCustomizationSettingsException(failoverContext.vmReplication.vmName, vmId), e);

            jobEngine.resume(failoverContext.jobExecution, (unused) -> restoreStartupInfo(failoverContext));
         }
      );
   }

   protected VmGuestCustomizationSettings getEffectiveGuestCustomizationSettings(FailoverContext failoverContext) {
      VmReplicationGuestCustomizationSettings guestCustomizationSettings = vmReplicationService
         .getEffectiveGuestCustomization(failoverContext.vmReplication.id);

      // Picks the test or the real failover settings according to isTestFailover; either may be
      // null.
      VmGuestCustomizationSettings result =  isTestFailover()
         ? guestCustomizationSettings.failoverTestSettings : guestCustomizationSettings.failoverSettings;
      return result;
   }

   protected SingleVmReplicationInfo setCheckGuestPostCustScript(FailoverContext failoverContext) {
      log.debug("Setting check guest postcustomization script in VCD for VM {}", failoverContext.vcdVmId);
      try (VcloudClient vcd = vcloudConnector.acquire()) {
         // A failure to set the flag is only logged; no job warning is recorded.
         vcd.setCheckPostGuestCustomizationScript(failoverContext.vcdVmId, true);
      } catch (Exception e) {
         log.warn("Unable to set check for customization script", e);
      }
      failoverContext.jobExecution.touch();
      return restoreStartupInfo(failoverContext);
   }

   protected SingleVmReplicationInfo restoreStartupInfo(FailoverContext failoverContext) {
      VmReplication replicationInfo = failoverContext.vmReplication;
      VappReplication vappReplication = failoverContext.vappReplication;
      // restore the startup info
      if (replicationInfo.startupInfo == null || replicationInfo.startupInfo.order < 0) {
         log.warn("Missing startupInfo for vApp {}, vm {}", failoverContext.vappId, replicationInfo.vmId);
         failoverContext.jobExecution.onWarning(
            new StartupInfoRestorationException(vappReplication.descriptor.name, replicationInfo.vmName, replicationId),
            null
         );
         return restoreVappMetadata(failoverContext);
      }

      log.debug("Restoring startupInfo {} for vm {}", replicationInfo.startupInfo, replicationInfo.vmName);
      TaskType setStartupInfoTask;
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         // The VM's entry, keyed by the loaded VM's name, is merged into the vApp's current
         // startup section, and the whole section is written back.
         StartupSectionType startupSection = vmStartupInfoService.updateVmStartup(
            failoverContext.vm.getName(),
            replicationInfo.startupInfo,
            vcloud.getVappStartupInfo(failoverContext.vappId)
         );

         setStartupInfoTask = vcloud._setVappStartupInfo(failoverContext.vappId, startupSection);
         log.debug("setStatupInfo vCloud Task: {}", setStartupInfoTask.getId());
      } catch (Exception e) {
         log.warn("Could not restore metadata for vApp " + failoverContext.vappId, e);
         failoverContext.jobExecution.onWarning(
            new StartupInfoRestorationException(vappReplication.descriptor.name, replicationInfo.vmName, replicationId),
            e
         );
         return restoreVappMetadata(failoverContext);
      }

      return nextStep(
         failoverContext.jobExecution,
         setStartupInfoTask.getId(),
         93,
         (object, taskId) -> restoreVappMetadata(failoverContext),
         (debugInfo, details, taskId, e) -> {
            log.debug("Failed to restore startup info. DebugInfo = {}, details = {}, taskId = {}", debugInfo, details, taskId, e);
            failoverContext.jobExecution.onWarning(
               new StartupInfoRestorationException(vappReplication.descriptor.name, replicationInfo.vmName, replicationId), e);
            jobEngine.resume(failoverContext.jobExecution, (unused) -> restoreVappMetadata(failoverContext));
         }
      );
   }

   protected SingleVmReplicationInfo restoreVappMetadata(FailoverContext failoverContext) {
      VappReplication vappReplication = failoverContext.vappReplication;
      // Empty descriptor metadata skips the call; otherwise metadataService converts it and the
      // admin client writes it to the vApp.
      if (vappReplication.descriptor.metadata.isEmpty()) {
         log.debug("Empty metadata for vApp {}", failoverContext.vappId);
         return restoreVmMetadata(failoverContext);
      }
      log.debug("Restoring metadata for vApp {}", failoverContext.vappId);

      TaskType setVappMetadataTask;
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         MetadataType metadata = metadataService.mkVcloudMetadata(vappReplication.descriptor.metadata);
         setVappMetadataTask = vcloud._setVappMetadata(failoverContext.vappId, metadata);
      } catch (Exception e) {
         log.warn("Could not restore metadata for vApp {}", failoverContext.vappId, e);
         failoverContext.jobExecution.onWarning(
            new VappMetadataRestorationException(failoverContext.vappId, replicationId), e
         );
         return restoreVmMetadata(failoverContext);
      }
      return nextStep(
         failoverContext.jobExecution,
         setVappMetadataTask.getId(),
         94,
         (object, taskId) -> restoreVmMetadata(failoverContext),
         (debugInfo, details, taskId, e) -> {
            log.debug("Failed to restore vapp metadata. DebugInfo = {}, details = {}, taskId = {}", debugInfo, details, taskId, e);
            failoverContext.jobExecution.onWarning(
               new VappMetadataRestorationException(failoverContext.vappId, replicationId), e);
            jobEngine.resume(failoverContext.jobExecution, (unused) -> restoreVmMetadata(failoverContext));
         }
      );
   }

   protected SingleVmReplicationInfo restoreVmMetadata(FailoverContext failoverContext) {
      VmReplication replicationInfo = failoverContext.vmReplication;
      // Empty VM metadata skips to OVF sections; otherwise it is written to the VM with vcdVmId
      // using the admin client.
      if (replicationInfo.metadata.isEmpty()) {
         log.debug("Empty metadata for VM {}", replicationInfo.vmId);
         return restoreVmOvfSections(failoverContext);
      }
      log.debug("Restoring VM metadata for replication {}, vapp {}, vm {}",
         replicationInfo.id, failoverContext.vappId, replicationInfo.vmId);
      TaskType setVappMetadataTask;
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         MetadataType metadata = metadataService.mkVcloudMetadata(replicationInfo.metadata);
         setVappMetadataTask = vcloud._setVmMetadata(failoverContext.vcdVmId, metadata);
      } catch (Exception e) {
         log.warn("Could not restore metadata for VM " + replicationInfo.vmId, e);
         failoverContext.jobExecution.onWarning(new VmMetadataRestorationException(
            failoverContext.vappId, failoverContext.vcdVmId, replicationId), e);
         return restoreVmOvfSections(failoverContext);
      }
      return nextStep(
         failoverContext.jobExecution,
         setVappMetadataTask.getId(),
         95,
         (object, taskId) -> restoreVmOvfSections(failoverContext),
         (debugInfo, details, taskId, e) -> {
            log.debug("Failed to restore vm metadata. DebugInfo = {}, details = {}, taskId = {}", debugInfo, details, taskId, e);
            failoverContext.jobExecution.onWarning(
               new VmMetadataRestorationException(failoverContext.vappId, failoverContext.vcdVmId, replicationId), e);
            jobEngine.resume(failoverContext.jobExecution, (unused) -> restoreVmOvfSections(failoverContext));
         }
      );
   }

   protected SingleVmReplicationInfo restoreVmOvfSections(FailoverContext failoverContext) {
      VmReplication replicationInfo = failoverContext.vmReplication;
      // Null or empty OVF sections skip to security tags; a failure is reported as a guest
      // properties warning.
      if (replicationInfo.vmOvfSections == null || replicationInfo.vmOvfSections.isEmpty()) {
         log.debug("Empty OVF sections for VM {}", replicationInfo.vmId);
         return restoreVmSecurityTags(failoverContext);
      }
      log.debug("Restoring VM OVF sections for replication {}, vapp {}, vm {}",
         replicationInfo.id, failoverContext.vappId, replicationInfo.vmId);
      TaskType updateOvfSectionsTask;
      try {
         updateOvfSectionsTask = ovfSectionService.updateVmOvfSections(replicationInfo.vmOvfSections, failoverContext.vcdVmId);
      } catch (Exception e) {
         log.warn("Could not restore OVF sections for VM {}.", replicationInfo.vmId, e);
         failoverContext.jobExecution.onWarning(
            new FailedToUpdateGuestPropertiesException(failoverContext.vm.getName(), failoverContext.vm.getId()), e);
         return restoreVmSecurityTags(failoverContext);
      }
      return nextStep(
         failoverContext.jobExecution,
         updateOvfSectionsTask.getId(),
         96,
         (object, taskId) -> restoreVmSecurityTags(failoverContext),
         (debugInfo, details, taskId, e) -> {
            log.debug("Failed to restore VM OVF sections. DebugInfo = {}, details = {}, taskId = {}", debugInfo, details, taskId, e);
            failoverContext.jobExecution.onWarning(
               new FailedToUpdateGuestPropertiesException(failoverContext.vm.getName(), failoverContext.vm.getId()), e);
            jobEngine.resume(failoverContext.jobExecution, (unused) -> restoreVmSecurityTags(failoverContext));
         }
      );
   }

   protected SingleVmReplicationInfo restoreVmSecurityTags(FailoverContext failoverContext) {
      VmReplication replicationInfo = failoverContext.vmReplication;
      // Tags are copied only when copySecurityTags is TRUE, with null counting as false. The call
      // is synchronous, with no task to follow, and a failure is a warning.
      if (Boolean.TRUE.equals(vmFailoverSettings.copySecurityTags)) {
         if (replicationInfo.vmSecurityTags == null || replicationInfo.vmSecurityTags.isEmpty()) {
            log.debug("No security tags for VM {}", replicationInfo.vmId);
            return powerOn(failoverContext);
         } else {
            log.debug("Applying VM security tags for replication {}, vApp {}, VM {}",
               replicationInfo.id, failoverContext.vappId, failoverContext.vcdVmId);
            try {
               vmSecurityTagService.updateVmSecurityTags(failoverContext.vcdVmId, replicationInfo.vmSecurityTags);
               failoverContext.jobExecution.touch();
            } catch (Exception e) {
               log.warn("Could not apply security tags for VM {}.", failoverContext.vcdVmId, e);
               failoverContext.jobExecution.onWarning(new FailedToUpdateSecurityTagsException(
                  failoverContext.vm.getName(), failoverContext.vcdVmId), e);
            }
         }
      }

      return powerOn(failoverContext);
   }

   protected SingleVmReplicationInfo updateComputePolicies(FailoverContext failoverContext) {
      // VM policies
      final UUID placementPolicy;
      // A null request value falls back to the replication's stored policy, a blank string means
      // no policy, and any other string must parse as a UUID; for example, placementPolicy ""
      // gives null even when one is stored.
      if (vmFailoverSettings.placementPolicy == null) {
         placementPolicy = failoverContext.vmReplication.placementPolicy;
      } else {
         placementPolicy = StringUtils.isNotBlank(vmFailoverSettings.placementPolicy) ? UUID.fromString(vmFailoverSettings.placementPolicy) : null;
      }
      final UUID sizingPolicy;
      if (vmFailoverSettings.sizingPolicy == null) {
         sizingPolicy = failoverContext.vmReplication.sizingPolicy;
      } else {
         sizingPolicy = StringUtils.isNotBlank(vmFailoverSettings.sizingPolicy) ? UUID.fromString(vmFailoverSettings.sizingPolicy) : null;
      }
      // Without any policy from the request or the record, the compute policy update is skipped
      // entirely.
      if (placementPolicy == null && sizingPolicy == null) {
         log.debug("No custom compute policies were provided, skipping the update operation");
         return updateVAppNetworks(failoverContext);
      }

      final UUID vdcId = failoverContext.vmReplication.destinationInfo.vdcId;
      ComputePolicyType computePolicy = new ComputePolicyType();

      Optional<ReferenceType> placementPolicyRef = Optional.empty();
      Optional<ReferenceType> sizingPolicyRef = Optional.empty();

      // Each policy is looked up in the destination VDC; one that is not found is reported as a
      // warning and left out of the request.
      if (placementPolicy != null) {
         log.debug("Attempting to set the compute placement policy of vm {} to {}", failoverContext.vm.getId(), placementPolicy);
         placementPolicyRef = vcloudInventoryService.findComputePolicyRef(vdcId, placementPolicy);
         if (placementPolicyRef.isEmpty()) {
            log.warn("Compute placement policy {} was not found!", placementPolicy);
            failoverContext.jobExecution.onWarning(
               new FailedToUpdatePlacementPolicy(failoverContext.vcdVmId, placementPolicy.toString()),
               new PlacementPolicyNotFound(placementPolicy.toString())
            );
         } else {
            computePolicy.setVmPlacementPolicy(placementPolicyRef.get());
         }
      }

      if (sizingPolicy != null) {
         log.debug("Attempting to set the compute sizing policy of vm {} to {}", failoverContext.vm.getId(), sizingPolicy);
         sizingPolicyRef = vcloudInventoryService.findComputePolicyRef(vdcId, sizingPolicy);
         if (sizingPolicyRef.isEmpty()) {
            log.warn("Compute sizing policy {} was not found!", sizingPolicy);
            failoverContext.jobExecution.onWarning(
               new FailedToUpdateSizingPolicy(failoverContext.vcdVmId, sizingPolicy.toString()),
               new SizingPolicyNotFound(sizingPolicy.toString())
            );
         } else {
            computePolicy.setVmSizingPolicy(sizingPolicyRef.get());
         }
      }

      // If neither lookup succeeded, there is nothing to send and the chain moves on to networks.
      if (placementPolicyRef.isEmpty() && sizingPolicyRef.isEmpty()) {
         return updateVAppNetworks(failoverContext);
      }

      TaskType task;
      FailoverContext updatedContext;
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         final VmType vm = vcloud.getVm(failoverContext.vcdVmId);

         // Without a new sizing policy, the VM's current one is copied into the request, so only
         // placement changes.
         if (sizingPolicyRef.isEmpty()) {
            computePolicy.setVmSizingPolicy(vm.getComputePolicy().getVmSizingPolicy());
         }

         vm.setComputePolicy(computePolicy);
         vm.setVdcComputePolicy(null);

         final String vmId = VcdApiUtil.urn2id(vm.getId());
         log.info("Updating the compute policy of VM '{}'.", vmId);
         task = vcloud._reconfigureVm(vmId, vm);
         // The context keeps the locally modified VM object for the following network steps.
         updatedContext = failoverContext.withVm(vm);
      } catch (Exception e) {
         log.debug("Failed to update the compute profile", e);
         FailedToUpdateComputePolicies error = new FailedToUpdateComputePolicies(
            failoverContext.vcdVmId,
            placementPolicy == null ? "null" : placementPolicy.toString(),
            sizingPolicy == null ? "null" : sizingPolicy.toString()
         );
         failoverContext.jobExecution.onWarning(error, e);
         return updateVAppNetworks(failoverContext);
      }

      return nextStep(
         failoverContext.jobExecution,
         task.getId(),
         97,
         (object, taskId) -> {
            log.debug("The compute profile has been successfully updated!");
            return updateVAppNetworks(updatedContext);
         },
         (debugInfo, details, taskId, e) -> {
            log.debug(
               "Failed to update the compute profile."
                  + "DebugInfo = {}, details = {}, taskId = {}",
               debugInfo, details, taskId
            );
            FailedToUpdateComputePolicies error = new FailedToUpdateComputePolicies(
               failoverContext.vcdVmId,
               placementPolicy == null ? "null" : placementPolicy.toString(),
               sizingPolicy == null ? "null" : sizingPolicy.toString()
            );
            updatedContext.jobExecution.onWarning(error, e);
            jobEngine.resume(updatedContext.jobExecution, (unused) -> updateVAppNetworks(updatedContext));
         }
      );
   }

   protected SingleVmReplicationInfo powerOn(FailoverContext failoverContext) {
      // With powerOn false, the chain ends here and guest customization is not waited for.
      if (!vmFailoverSettings.powerOn) {
         log.debug("Skipping the 'power on' operation..");
         return finishFailover(failoverContext);
      }

      log.debug("Powering on vapp {} ", failoverContext.vappId);

      TaskType powerOnTask = null;
      try (VcloudClient vcloud = vcloudConnector.acquire()) {
         // Powers on the whole vApp, not only this VM.
         powerOnTask = vcloud._powerOnVapp(failoverContext.vappId);
      } catch (Exception e) {
         log.warn("Failed to power on vapp {}.", failoverContext.vappId, e);
         Exception error = new FailedToPowerOnVappException(failoverContext.vappId);
         failoverContext.jobExecution.onWarning(error, e);
         return finishFailover(failoverContext);
      }

      return nextStep(
         failoverContext.jobExecution,
         powerOnTask.getId(),
         98,
         (object, taskId) -> {
            log.debug("Powered on vapp {}", failoverContext.vappId);
            return waitGuestCustomization(failoverContext);
         },
         (debugInfo, details, taskId, e) -> {
            log.debug(
               "Failed to power on vapp."
                  + "DebugInfo = {}, details = {}, taskId = {}",
               debugInfo, details, taskId
            );
            log.warn("Failed to power on vapp {}.", failoverContext.vappId);
            Exception error = new FailedToPowerOnVappException(failoverContext.vappId);
            failoverContext.jobExecution.onWarning(error, e);
            jobEngine.resume(failoverContext.jobExecution, (unused) -> finishFailover(failoverContext));
         }
      );
   }

   protected SingleVmReplicationInfo waitGuestCustomization(FailoverContext failoverContext) {
      VmGuestCustomizationSettings param = getEffectiveGuestCustomizationSettings(failoverContext);
      if (param != null && Boolean.TRUE.equals(param.enabled)) {
         // A waiting job is forked only when the effective settings enable guest customization; if
         // it fails, the first failed task's error becomes a warning and the failover still
         // finishes.
         return fork(
            failoverContext.jobExecution,
            98,
            99,
            jobFactory.mkWaitGuestCustomizationJob(failoverContext.vcdVmId),
            (parentExecution, succeededTasks, failedTasks) -> {
               Exception err = failedTasks.get(0).getError();
               log.error("Failed waiting for Guest Customization.", err);
               failoverContext.jobExecution.onWarning(err, null);
               jobEngine.resume(failoverContext.jobExecution, v -> finishFailover(failoverContext));
            },
            statuses -> gcComplete(failoverContext, statuses.get(0).gcStatus)
         );
      } else {
         return finishFailover(failoverContext);
      }
   }

   protected SingleVmReplicationInfo gcComplete(FailoverContext failoverContext, VmGCStatus.GCStatus gcStatus) {
      // only a failed guest customization is reported
      if (gcStatus.isFailed()) {
         log.error("Guest Customization failed. Check VCD logs for failures.");
         failoverContext.jobExecution.onWarning(
            new FailedToApplyVmGuestCustomizationException(failoverContext.vmReplication.vmName, failoverContext.vcdVmId),
            null
         );
      }
      return finishFailover(failoverContext);
   }

   protected SingleVmReplicationInfo finishFailover(FailoverContext failoverContext) {
      // COMPLETE is what isAlreadyRecovered checks on later runs; the recovered VM's moref from
      // the manager is stored next to it.
      vmReplicationRepo.updateRecoveryState(replicationId, RecoveryState.COMPLETE);
      vmReplicationRepo.updateRecoveredVmMoref(replicationId, failoverContext.recoveryInfo.vmId);
      // update the storage profile if failing over with a different profile
      if (StringUtils.isNotBlank(failoverContext.vmReplication.storageProfile)) {
         vmReplicationRepo.updateRecoveredStorageProfile(replicationId, failoverContext.vmReplication.storageProfile);
      }
      // iff the storage profile was changed as part of the failover call the job responsible for it
      if (StringUtils.isNotBlank(vmFailoverSettings.storageProfileId)) {
         // The factory call receives the replication id, the vCD VM id and the requested profile;
         // its return value is not used here.
         jobFactory.recoveredVmStorageProfileJob(
            replicationId,
            failoverContext.vcdVmId,
            vmFailoverSettings.storageProfileId);
      }

      // The result is read back with the caller's principal and admin flag; if the record is not
      // visible to that caller, VmReplicationNotFoundException is thrown.
      return vmReplicationRepo.findById(replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin())
         .map(this::withState)
         .map(info -> info.sanitized(securityHolder.isAdmin()))
         .orElseThrow(() -> new VmReplicationNotFoundException(replicationId));

   }

   protected SingleVmReplicationInfo withState(VmReplication vmReplication) {
      return replicationStateProvider.withState(vmReplication);
   }

   private FailoverContext getVcdVmId(String vappId, FailoverContext failoverContext) {
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         final VAppType vApp = vcloud.getVapp(vappId);
         // A vApp created by the import must contain exactly one VM; any other count throws a
         // RuntimeException.
         if (vApp.getChildren().getVm().size() != 1) {
            throw new RuntimeException("The vApp we was modified by a 3rd party");
         }
         final VmType vm = vApp.getChildren().getVm().get(0);
         return failoverContext.withVapp(vApp).withVm(vm).withVcdVmId(VcdApiUtil.urn2id(vm.getId()));
      }
   }

   private FailoverContext findImportedVm(Set<String> oldVcdVmids, FailoverContext oldContext) {
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         final VAppType vApp = client.getVapp(oldContext.vappId);
         final List<VmType> vms = vApp.getChildren().getVm();

         // The import must add exactly one VM; for example, 2 VMs before and 3 after pass, while 2
         // before and 4 after log both id lists and throw RecoveredVmNotFoundException.
         if (vms.size() != oldVcdVmids.size() + 1) {
            StringBuilder message = new StringBuilder();
            message.append(String.format("vms size after import / before import (%s / %s) differs with not exactly 1\n",
               vms.size(), oldVcdVmids.size()));
            message.append("vms after import\n");
            for (VmType vm : vms) {
               message.append(String.format("id: %s, name: %s\n", vm.getId(), vm.getName()));
            }
            message.append("vms before import\n");
            for (String oldVcdVmid : oldVcdVmids) {
               message.append("id: ").append(oldVcdVmid).append('\n');
            }
            log.error(message.toString());

            throw new RecoveredVmNotFoundException(vApp.getId());
         }

         VmType foundVm = null;
         for (VmType vm : vms) {
            // Each VM's vCloud extensions are scanned for VmVimInfoType elements, which carry the
            // VM's VIM object moref.
            for (VCloudExtensionType extension : vm.getVCloudExtension()) {
               final List<VmVimInfoType> vimVmInfos = extension.getAny().stream()
                  .filter(any -> any instanceof JAXBElement)
                  .filter(any -> VmVimInfoType.class.equals(((JAXBElement) any).getDeclaredType()))
                  .map(any -> (VmVimInfoType) ((JAXBElement) any).getValue())
                  .collect(Collectors.toList());
               for (VmVimInfoType vimVmInfo : vimVmInfos) {
                  final String vmMoId = vimVmInfo.getVmVimObjectRef().getMoRef();
                  // A VM whose moref still equals the recovered VM's id is returned at once,
                  // before any other checks.
                  if (oldContext.recoveryInfo.vmId.equals(vmMoId)) {
                     // the VM still has the moref of the recovered VM
                     log.debug("vm ({} / {}) was not moved", vmMoId, VcdApiUtil.urn2id(vm.getId()));
                     return oldContext.withVapp(vApp).withVm(vm).withVcdVmId(VcdApiUtil.urn2id(vm.getId()));
                  }
                  // Otherwise a VM missing from the old ids becomes the candidate; a second such
                  // VM makes the result ambiguous and throws.
                  if (!oldVcdVmids.contains(vm.getId())) {
                     if (foundVm == null) {
                        foundVm = vm;
                        log.debug("Potentially found the vm - its vCD vmId = {}, new moid = {}, h4 moid = {}",
                           VcdApiUtil.urn2id(vm.getId()), vmMoId, oldContext.recoveryInfo.vmId);
                     } else {
                        log.debug("Found another unknown vm - vCD vm id = {}, current moid = {}",
                           VcdApiUtil.urn2id(vm.getId()), vmMoId);
                        throw new RecoveredVmNotFoundException(vApp.getId());
                     }
                  }
               }
            }
         }
         // Finding no candidate at all also throws RecoveredVmNotFoundException.
         if (foundVm == null) {
            throw new RecoveredVmNotFoundException(vApp.getId());
         }
         return oldContext.withVapp(vApp).withVm(foundVm).withVcdVmId(VcdApiUtil.urn2id(foundVm.getId()));
      }
   }

   /**
    * Re-get the vApp + VM from VCD so we avoid obsolete entities, and reload the replication records.
    */
   private FailoverContext reloadFailoverContext(String recoveredVappId,
                                                 String recoveredVmId,
                                                 FailoverContext failoverContext) {
      // Both entities are read with the admin client, and vcdVmId is derived from the freshly read
      // VM's URN id.
      try (VcloudClient vcloud = vcloudConnector.acquireAdmin()) {
         final VAppType vApp = vcloud.getVapp(recoveredVappId);
         final VmType vm = vcloud.getVm(recoveredVmId);
         final VmReplication vmReplication = vmReplication(failoverContext.vmReplication.id);
         final VappReplication vappReplication = getVappReplicationInfo(vmReplication);
         return failoverContext
            .withVapp(vApp)
            .withVm(vm)
            .withVcdVmId(VcdApiUtil.urn2id(vm.getId()))
            .withVmReplication(vmReplication)
            .withVappReplication(vappReplication);
      }
   }

   private Set<String> getVcdVmIds(String vAppId) {
      try (VcloudClient client = vcloudConnector.acquireAdmin()) {
         VAppType vapp = client.getVapp(vAppId);
         // Full ids from getId are collected, the same form findImportedVm compares against; the
         // returned set is unmodifiable.
         Set<String> result = vapp.getChildren().getVm().stream()
            .map(vm -> vm.getId())
            .collect(Collectors.toSet());
         return Collections.unmodifiableSet(result);
      }
   }

   protected boolean retryLock(FailoverContext failoverContext,
                               Function<FailoverContext, SingleVmReplicationInfo> nextOp,
                               BiFunction<FailoverContext, Function<FailoverContext, SingleVmReplicationInfo>,
                                  SingleVmReplicationInfo> op) {
      // With budget left, schedules op with one fewer lock retry and no delay, then releases the
      // vApp lock. A SuspendExecution from runAfter is reported as true; no budget, or a runAfter
      // that returns normally, gives false.
      if (failoverContext.lockRetryCount > 0) {
         try {
            failoverContext.jobExecution.touch();
            runAfter(0L, failoverContext.jobExecution,
               (unused) -> op.apply(failoverContext.withLockRetryCount(failoverContext.lockRetryCount - 1), nextOp)
            );
         } catch (SuspendExecution e) {
            return true;
         } finally {
            releaseVappLock();
         }
      }
      return false;
   }

   protected void retry(FailoverContext failoverContext, Function<FailoverContext, SingleVmReplicationInfo> op) {
      // Schedules op after vcdImportRetryDelay with one fewer import retry, for example 10 left
      // becomes 9, and releases the vApp lock so the retry can take it again. A SuspendExecution
      // from runAfter is not caught and reaches the caller.
      if (failoverContext.importRetryCount > 0) {
         try {
            log.info("Retrying operation. Attempts remaining: {}", failoverContext.importRetryCount);
            failoverContext.jobExecution.touch();
            runAfter(vcdImportRetryDelay, failoverContext.jobExecution,
               (unused) -> op.apply(failoverContext.withImportRetryCount(failoverContext.importRetryCount - 1))
            );
         } finally {
            releaseVappLock();
         }
      }
   }

   protected boolean retryTask(FailoverContext failoverContext, Function<FailoverContext,
      SingleVmReplicationInfo> op) {
      // Turns retry's SuspendExecution into true, meaning another attempt was scheduled; false
      // means no attempts remain and the caller fails the job.
      try {
         retry(failoverContext, op);
         return false;
      } catch (SuspendExecution e) {
         return true;
      }
   }

   protected boolean isTestFailover() {
      // Returns false here; the test failover branches in this class run only where an override
      // returns true.
      return false;
   }

   protected void releaseVappLock() {
      // Null before populateFailoverContext creates the locker, for example when execute fails
      // early.
      if (vappLocker != null) {
         vappLocker.releaseLock();
      }
   }

   public void onFail(Exception e) {
      // Resets the state to NOT_STARTED after any failure, replacing the IN_PROGRESS written in
      // populateFailoverContext.
      vmReplicationRepo.updateRecoveryState(replicationId, RecoveryState.NOT_STARTED);
   }

   public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
      // Releases the vApp lock on completion, covering paths that ended while still holding it.
      releaseVappLock();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("failover", "vmReplication", replicationId);
   }

   public Set<String> getThrottlingBuckets() {
      // The job counts against both the global bucket and the vmfailover bucket.
      return Set.of("global", "vmfailover");
   }
}
