/*
 * Runs a failover or test failover of one replication on the destination side as a chain of job
 * steps, each handing off to the next through a continuation. execute validates the request and
 * runs a cleanup child job, then cancelMove runs a second child job, and recover resolves the
 * replica datastore and starts createImage. createImage asks the HBR replication group for a
 * failover or test-bubble image; when that task finishes, registerVm registers a new VM or reloads
 * the shadow VM from the image's config file, and commitImage (failover only) commits the image
 * before postCommitImage finishes the VM. Helper steps share the jobExecution and
 * encryptDestinationVmx fields, which are set during the run, and report progress at fixed points
 * from 0 up to 95. Stored recovery state goes to IN_PROGRESS first, then to COMPLETE for failover
 * or TEST for a test.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.common.util.ManagedEntityHelper;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.replicator.api.DestinationRecoverySettings;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.api.exceptions.FailedToCommitImageException;
import com.vmware.h4.replicator.api.exceptions.FailedToConsolidateVmDisksException;
import com.vmware.h4.replicator.api.exceptions.FailedToCreateFailoverImageException;
import com.vmware.h4.replicator.api.exceptions.FailedToMapNetworksException;
import com.vmware.h4.replicator.api.exceptions.FailedToPowerOnVmException;
import com.vmware.h4.replicator.api.exceptions.InvalidRecoverySettingsException;
import com.vmware.h4.replicator.api.exceptions.VirtualHardwareCustomizationException;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;
import com.vmware.h4.replicator.api.replication.destination.NetworkMappings;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.model.RegisteredVmInfo;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.replication.util.DiskHelper;
import com.vmware.h4.replicator.replication.util.FailoverAuthManagerUtils;
import com.vmware.h4.replicator.replication.util.NetworkMapper;
import com.vmware.h4.replicator.replication.util.RegisterVmUtils;
import com.vmware.h4.replicator.replication.util.ReplicaDiskManagerService;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4.replicator.replication.util.VirtualHardwareCustomizer;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.repo.PlacementRepo;
import com.vmware.h4.replicator.services.DatastoreVmxFileService;
import com.vmware.h4.replicator.services.DestinationReplicationService;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.util.VirtualDiskHelper;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.vim.binding.hbr.replica.ConfigFileImage;
import com.vmware.vim.binding.hbr.replica.DormantRepSpec;
import com.vmware.vim.binding.hbr.replica.GroupImage;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentMapping;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.Location;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;
import com.vmware.vim.binding.hbr.replica.fault.HbrFault;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidDeviceSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.vc.VcConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * Holds per-run state in fields set during execution (jobExecution in execute,
 * encryptDestinationVmx in createImage), so the helper steps only work once those have been set;
 * implementing JobListener lets onFail react to a failed run.
 */
public class FailoverDestinationJob extends SuspendableJob<DestinationReplicationState>
    implements JobListener<DestinationReplicationState> {
  private static final Logger log = LoggerFactory.getLogger(FailoverDestinationJob.class);

  @Autowired
  protected HbrConnector hbrConnector;
  @Autowired
  protected VcConnector vcConnector;
  @Autowired
  protected RegisterVmUtils registerVmUtils;
  @Autowired
  protected DestinationReplicationRepo destinationReplicationRepo;
  @Autowired
  protected MonitorBackedTaskHelper taskHelper;
  @Autowired
  protected ExceptionConversionService exceptionConverter;
  @Autowired
  protected FailoverAuthManagerUtils authManagerUtils;
  @Autowired
  protected HbrUtil hbrUtil;
  @Autowired
  protected VirtualHardwareCustomizer virtualHardwareCustomizer;
  @Autowired
  protected NetworkMapper networkMapper;
  @Autowired
  protected JobFactory jobFactory;
  @Autowired
  protected JobEngine jobEngine;
  @Autowired
  protected SecurityHolder securityHolder;
  @Autowired
  protected DestinationGroupMonitor destinationGroupMonitor;
  @Autowired
  protected PlacementRepo placementRepo;
  @Autowired
  protected JobToucher jobToucher;
  @Autowired
  protected RuntimeConfig runtimeConfig;
  @Autowired
  protected DiskHelper diskHelper;
  @Autowired
  protected VirtualDiskHelper virtualDiskHelper;
  @Autowired
  protected PbmService pbmService;
  @Autowired
  protected StorageHelper storageHelper;
  @Autowired
  protected DestinationReplicationService destinationReplicationService;
  @Autowired
  protected DatastoreVmxFileService datastoreVmxFileService;
  @Autowired
  protected DatastoreHelper datastoreHelper;

  /**
   * When true (default false), change tracking is switched off on the recovered VM right after it
   * exists; any failure there is only logged.
   */
  @Value("${vm.failover.disable_cbt:false}")
  protected boolean disableCbt;

  /**
   * When false (default true), modifyImageVmx returns at once, so the image config keeps its own
   * cloud.uuid; the shadow VM reload still happens.
   */
  @Value("${vcd.rt.vms.modify.vmx:true}")
  protected boolean modifyImageVmx;

  /**
   * Recomputed in createImage before any later step reads it: true only when the replication has
   * no stored VM crypto key and the placement's VM storage profile is an encryption-enabled one.
   * It picks the register-then-reload path in registerVm, the nvram file handling in commitImage,
   * suppresses the dormant replication spec, and marks the destination config as encrypted in
   * getDiskStorageProfilesChanges.
   */
  protected boolean encryptDestinationVmx = false;

  private final String replicationId;
  private final DestinationRecoverySettings recoverySettings;
  /**
   * True for a real failover, false for a test; it selects the image kind, the datastore
   * subfolder, the final recovery state, whether the image is committed and whether test VM
   * methods are disabled.
   */
  private final boolean failover;
  /**
   * Assigned at the start of execute; mapNetworks, disableCbt and the other helpers use it for
   * progress, warnings and touches, so they must not run before execute.
   */
  private JobExecution<DestinationReplicationState> jobExecution;

  /**
   * Services are field-injected, so only the per-run values come through the constructor.
   */
  public FailoverDestinationJob(
      String replicationId, DestinationRecoverySettings recoverySettings, boolean failover) {
    this.replicationId = replicationId;
    this.recoverySettings = recoverySettings;
    this.failover = failover;
  }

  /**
   * Validation runs synchronously here; the returned state comes from the cleanup child job, whose
   * continuation chains into cancelMove and then recover.
   */
  @Override
  public DestinationReplicationState execute(JobExecution<DestinationReplicationState> jobExecution) {
    this.jobExecution = jobExecution;

    // Progress starts at 0; the cleanup child job then fills the range 0 to 10.
    jobExecution.onProgress(0);

    // The empty string for failover gives "failover  for group", the other case gives "failover
    // test for group".
    log.debug("Executing failover {} for group {} with settings {}",
            failover ? "" : "test",
            replicationId,
            recoverySettings);

    // Only a stored recovery in state COMPLETE blocks a new run; IN_PROGRESS or TEST left by an
    // earlier attempt lets it proceed.
    final RecoveryInfo recoveryInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationId).recoveryInfo;
    if ((recoveryInfo != null) && (recoveryInfo.recoveryState == RecoveryState.COMPLETE)) {
      throw new AlreadyRecoveredException(replicationId, recoveryInfo.recoveryState.toString(),
          recoveryInfo.vcId, recoveryInfo.vmId, recoveryInfo.vmName);
    }

    // A storage profile change in the failover placement is rejected for a test; with failover
    // true or no profile settings the check passes.
    if (!failover && recoverySettings.failoverPlacement != null && recoverySettings.failoverPlacement.storageProfileSettings != null) {
      log.error("Changing the storage profile is only supported for failover, not test failover.");
      throw new BadUserInput("recoverySettings.failoverPlacement.storageProfileSettings",
          recoverySettings.failoverPlacement.storageProfileSettings.toString());
    }

    log.debug("Starting pre-recovery cleanup");
    // Pre-recovery cleanup runs as a child job over progress 0 to 10, and its continuation starts
    // cancelMove when it finishes.
    final CleanupFailoverDestinationJob cleanup = jobFactory.mkCleanupFailoverDestinationJob(replicationId);
    return childJob(cleanup, jobExecution, 0, 10, unused -> cancelMove(jobExecution));
  }

  /**
   * Second step: runs the cancel-move child job over progress 10 to 15, then continues with
   * recover.
   */
  protected DestinationReplicationState cancelMove(JobExecution<DestinationReplicationState> jobExecution) {
    final CancelMoveReplicaDestinationJob cancelMoveJob =
        jobFactory.mkCancelMoveReplicaDestinationJob(replicationId);
    return childJob(cancelMoveJob, jobExecution, 10, 15, unused -> recover(jobExecution));
  }

  /**
   * Third step: marks the recovery IN_PROGRESS, builds the replica DatastoreInfo for this mode and
   * hands off to createImage with progress at 30.
   */
  public DestinationReplicationState recover(JobExecution<DestinationReplicationState> jobExecution) {
    log.debug("Pre-recovery cleanup completed {}", replicationId);

    final DestinationReplication replication = replication();
    // VM id and name are null because no VM exists yet; registerVm fills them in once the VM is
    // registered or reloaded.
    destinationReplicationRepo.updateDestinationRecoveryInfo(replicationId,
        null, null,
        RecoveryState.IN_PROGRESS, false /*moveFailed*/);

    jobExecution.onProgress(15);
    final DestinationReplicationInfo destinationReplicationInfo =
        destinationReplicationRepo.getDestinationReplicationInfo(replicationId);
    // Its vcId, datastoreId and datastoreFolder locate the replica files and the connection used
    // for every later VC call.
    final ReplicationPlacement replicationPlacement = destinationReplicationInfo.replicationPlacement;
    jobExecution.onProgress(20);

    DatastoreInfo datastore;
    // The connection is only needed to build the DatastoreInfo and is closed at the end of the
    // block; the info's name, uuid and folder are used later by getFilePath and createImage.
    try (VcConnection vcConn =
        vcConnector.acquireMonitoringConnection(replication.managerId, replicationPlacement.vcId)) {
      datastore = new DatastoreInfo(vcConn,
          replicationPlacement.datastoreId,
          failover ? replicationPlacement.datastoreFolder : replicationPlacement.datastoreFolder + "/test");
    }
    jobExecution.onProgress(30);

    // The HBR group value is derived from the replication id and names the ReplicationGroup stub
    // that createImage and commitImage call.
    final String hbrGroupId = hbrUtil.groupMoValue(replication.id);

    return createImage(jobExecution, datastore, hbrGroupId, destinationReplicationInfo);
  }

  /**
   * Reads the replication from the repository on every call rather than caching it, so each caller
   * sees the current stored values.
   */
  private DestinationReplication replication() {
    return destinationReplicationRepo.findById(replicationId);
  }

  /**
   * Only GenericServerException is turned into a FailedToMapNetworksException warning, so the
   * recovered VM stays in place with unmapped networks; any other exception propagates and fails
   * the job.
   */
  private void mapNetworks(NetworkMappings networkMappings, ManagedObjectReference vm,
      String vmName, UUID managerId, String vcId) {
    try {
      this.networkMapper.mapNetworks(networkMappings, vm, managerId, vcId, this.jobExecution);
    } catch (GenericServerException e) {
      log.warn("Unable to map networks for vm " + vcId + "/" + vm.getValue(), e);
      this.jobExecution.onWarning(new FailedToMapNetworksException(vmName, vm.getValue()), e);
    }
  }

  /**
   * Runs when the image task has finished: finds the image's config file, reads the shadow VM if
   * there is one, resolves placement and name, then reloads the shadow VM or registers a new VM,
   * customizes it and continues with commitImage.
   */
  private DestinationReplicationState registerVm(ManagedObjectReference imageMor,
                                                 DatastoreInfo datastore,
                                                 DestinationReplicationInfo destinationReplicationInfo) {
    String vcId = destinationReplicationInfo.replicationPlacement.vcId;
    // Throws before any VM change if the image lists no config file.
    String vmxFilePath = getVmxFilePath(datastore, imageMor);
    FileLayoutEx shadowVmLayoutEx = null;

    ManagedObjectReference shadowVmResourcePool = null;
    // Shadow VM details are captured before any reload: its config path is stored for
    // modifyImageVmx, its file layout is kept so postCommitImage can remove the old config files
    // after failover, and its resource pool replaces the placement's pool.
    if (destinationReplicationInfo.shadowVmId != null) {

      try (VcConnection vc =
                   vcConnector.acquireMonitoringConnection(destinationReplicationInfo.managerId,
                           destinationReplicationInfo.replicationPlacement.vcId)) {
        final VirtualMachine vm = vc.createStub(VirtualMachine.class, destinationReplicationInfo.shadowVmId);
        final String shadowVmVmxLocation = vm.getConfig().files.vmPathName;
        shadowVmLayoutEx = vm.getLayoutEx();
        shadowVmResourcePool = vm.getResourcePool();
        // Stored now because modifyImageVmx reads shadowVmVmxLocation from the repository copy
        // that is reloaded further down.
        destinationReplicationRepo.updateShadowVmVmxLocation(replicationId, shadowVmVmxLocation);
      }
    }

    final DestinationReplication replication = replication();
    // Takes the placement from the request, else from stored settings, else a default; see
    // failoverPlacement.
    final FailoverPlacement failoverPlacement = failoverPlacement(destinationReplicationInfo);
    jobExecution.onProgress(60);

    // A blank or missing folder id yields a null folder reference.
    final ManagedObjectReference folderRef = StringUtils.hasText(failoverPlacement.vmFolder) ?
        new MoRef(Folder.class, failoverPlacement.vmFolder) :
        null;

    // A shadow VM's resource pool takes precedence, so the placement's resourcePool is read only
    // when there is no shadow VM.
    final ManagedObjectReference poolRef =
            shadowVmResourcePool != null ? shadowVmResourcePool : new MoRef(ResourcePool.class, failoverPlacement.resourcePool);
    // An empty host id yields a null host reference.
    final ManagedObjectReference hostRef = StringUtils.isEmpty(failoverPlacement.host) ?
        null :
        new MoRef(HostSystem.class, failoverPlacement.host);

    // Fallback name from the replication id, e.g. "recovered_abc" for id "abc", used when the
    // source VM name is unknown.
    String vmName = "recovered_" + replicationId;
    if (destinationReplicationInfo.sourceVmInfo != null && destinationReplicationInfo.sourceVmInfo.sourceVmName != null) {
      vmName = destinationReplicationInfo.sourceVmInfo.sourceVmName;
    }

    // get the most recent version of the replication info
    destinationReplicationInfo = destinationReplicationRepo.getDestinationReplicationInfo(replicationId);

    // With a shadow VM and an unencrypted destination config, the shadow VM is reloaded from the
    // image config; otherwise a new VM is registered from the image config path in the resolved
    // folder, pool and host under vmName.
    RegisteredVmInfo vm = destinationReplicationInfo.shadowVmId != null && !encryptDestinationVmx ? modifyImageVmxAndReloadShadowVm(
            destinationReplicationInfo,
            replication,
            vcId,
            vmxFilePath) :
     registerVmUtils.registerVm(jobExecution,
                    replication.managerId,
                    vcId,
                    folderRef,
                    poolRef,
                    hostRef,
                    vmxFilePath,
                    vmName);

    // Runs on whichever VM was produced, before encryption handling, customization and commit.
    disableCbt(vm.moRef, replication.managerId, vcId);

    // For an encrypted destination with a shadow VM, the image was registered as a separate VM
    // above; it gets the VM storage profile, is unregistered, and then the shadow VM is reloaded
    // from the same config file and replaces vm.
    if (destinationReplicationInfo.shadowVmId != null && encryptDestinationVmx) {

      applyVmxStorageProfile(destinationReplicationInfo.replicationPlacement, vm.moRef, replication.managerId);

      // vm is reassigned below, so the lambda needs this effectively final copy.
      final RegisteredVmInfo finalVm = vm;
      jobToucher.run(jobExecution, () -> registerVmUtils.unregisterVm(replication.managerId,
              vcId,
              finalVm));
      vm = modifyImageVmxAndReloadShadowVm(destinationReplicationInfo, replication, vcId, vmxFilePath);
    }

    jobExecution.touch();
    log.debug("Recovered VM {} with name {}", vm.moRef.getValue(), vmName);
    // Records the VM id and name while still IN_PROGRESS, so the VM is known in storage before the
    // commit and final steps.
    destinationReplicationRepo.updateDestinationRecoveryInfo(replicationId,
        vm.moRef.getValue(),
        vm.name,
        RecoveryState.IN_PROGRESS,
        false/*moveFailed*/);

    // Hardware customization and, for a test, method restrictions are applied before the image is
    // committed.
    customizeVm(vm.moRef, replication.managerId, vcId);
    jobExecution.onProgress(80);

    // Same derivation as in recover; commitImage uses it to reach the replication group again.
    final String hbrGroupId = hbrUtil.groupMoValue(replication.id);
    return commitImage(jobExecution, imageMor, destinationReplicationInfo, hbrGroupId,
            vm.moRef, vm.name, vcId, datastore, failoverPlacement, shadowVmLayoutEx);
  }

  /**
   * Gives the image config the shadow VM's cloud.uuid, then reloads the shadow VM from the image
   * config path, so the returned info describes the existing shadow VM with the recovered
   * configuration.
   */
  private RegisteredVmInfo modifyImageVmxAndReloadShadowVm(DestinationReplicationInfo destinationReplicationInfo,
                                               DestinationReplication replication,
                                               String vcId,
                                               String imageVmxFilePath) {
    final UUID managerId = replication.managerId;
    //step 2: read cloud.uuid from the shadow vm, modify the cloud.uuid of the cloned image .vmx
    // to match that on the stub VM
    jobExecution.touch();

    // Has to come before the reload so the shadow VM reads a config whose cloud.uuid already
    // matches its own.
    modifyImageVmx(destinationReplicationInfo,
            replication, vcId, imageVmxFilePath, managerId);

    jobExecution.touch();
    //step 3: reload the shadow VM using the hardware configuration of the cloned image
    return registerVmUtils.reloadVm(jobExecution, managerId, vcId, imageVmxFilePath, destinationReplicationInfo.shadowVmId);
  }

  /**
   * Copies cloud.uuid from the shadow VM's config file on its datastore into the image's config
   * file on the replica datastore; both files are addressed by datacenter name, datastore name and
   * a path without its datastore prefix.
   */
  private void modifyImageVmx(DestinationReplicationInfo destinationReplicationInfo,
                              DestinationReplication replication,
                              String vcId,
                              String imageVmxFilePath,
                              UUID managerId) {

    // The setting can turn off this rewrite; the caller still reloads the shadow VM afterwards.
    if (!modifyImageVmx) {
      return;
    }

    try (VcConnection vc = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
      VirtualMachine shadowVm = vc.createStub(VirtualMachine.class, destinationReplicationInfo.shadowVmId);
      // Only the shadow VM's first datastore is used to find its config file.
      Datastore shadowVmDatastore = vc.createStub(Datastore.class, shadowVm.getDatastore()[0].getValue());
      Datastore replicaDatastore = vc.createStub(Datastore.class, destinationReplicationInfo.replicationPlacement.datastoreId);
      // The datacenter is taken as the parent of the replica datastore, and its name is used for
      // both the shadow VM file and the image file.
      Datacenter dc = vc.createStub(Datacenter.class,
              ManagedEntityHelper.getParentOfType(vc,
                      new MoRef(Datastore.class, destinationReplicationInfo.replicationPlacement.datastoreId),
                      Datacenter.class));

      // The stored location is stripped of its datastore name because the datastore is passed to
      // the file service as a separate argument.
      final String shadowVmVmxLocation = datastoreHelper.stripDsName(destinationReplicationInfo.shadowVmVmxLocation);
      String cloudUuid = datastoreVmxFileService.readCloudUuid(replication.managerId,
              vcId,
              dc.getName(),
              shadowVmDatastore.getName(),
              shadowVmVmxLocation);

      // Stops the recovery rather than writing a null cloud.uuid into the image config.
      if (cloudUuid == null) {
        throw new com.vmware.h4.manager.api.exceptions.IllegalStateException("cloud.uuid", "null");
      }

      String imageVmxFilePathStripped = datastoreHelper.stripDsName(imageVmxFilePath);

      datastoreVmxFileService.replaceCloudUuidInVmx(replication.managerId,
              vcId,
              dc.getName(),
              replicaDatastore.getName(),
              imageVmxFilePathStripped,
              cloudUuid);
    }
  }

  /**
   * Turns off change tracking only when the setting is on and the VM reports it enabled; task
   * failures and any other exception are logged, and the recovery goes on.
   */
  private void disableCbt(ManagedObjectReference vmRef, UUID managerId, String vcId) {
    if (!disableCbt) {
      log.debug("Skipping the disable CBT procedure for {}", vmRef);
      return;
    }
    try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
      final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);
      // Boolean.TRUE.equals treats a null flag as already disabled, so no reconfigure is issued
      // for it.
      if (Boolean.TRUE.equals(vm.getConfig().getChangeTrackingEnabled())) {
        log.debug("Disabling CBT for {}", vmRef);
        final ConfigSpec spec = new ConfigSpec();
        spec.setChangeTrackingEnabled(false);
        final ManagedObjectReference reconfigureTask = vm.reconfigure(spec);
        log.debug("Waiting for reconfigure vm task {}", reconfigureTask);
        // Waits for the reconfigure task while touching the job; a failed task only logs a warning
        // through this callback.
        taskHelper.awaitSuccess(reconfigureTask,
            vcConn.getSettings(),
            e1 -> {
              log.warn("Failed to disable CBT for {} / {}",
                  vmRef,
                  replicationId, e1);
              // not fatal
            },
            jobExecution::touch);
      } else {
        log.debug("CBT is already disabled for {}", vmRef);
      }
    } catch (Exception e) {
      log.warn("Failed to disable CBT for {} / {}",
          vmRef,
          replicationId, e);
      // not fatal
    }
  }

  /**
   * Final step for both modes: records the final state, reloads a newly registered VM, applies
   * storage profiles, maps networks, optionally consolidates disks, powers on, and after a
   * failover removes the shadow VM config files and saves the placement used.
   */
  private DestinationReplicationState postCommitImage(ManagedObjectReference vmRef, String vmName, String vcId,
                                                      FailoverPlacement failoverPlacement,
                                                      FileLayoutEx shadowVmLayoutEx) {
    // COMPLETE after a failover blocks later runs in execute; TEST after a test still allows them.
    RecoveryState recoveryState = failover ? RecoveryState.COMPLETE : RecoveryState.TEST;
    DestinationReplicationInfo destinationReplicationInfo =
        destinationReplicationRepo.updateDestinationRecoveryInfo(replicationId,
        vmRef.getValue(),
        vmName,
        recoveryState,
        false/*moveFailed*/);
    jobExecution.onProgress(90);

    final UUID managerId = replication().managerId;

    // Only a newly registered VM is reloaded here; whenever a shadow VM exists it was already
    // reloaded from the image config in registerVm.
    if (destinationReplicationInfo.shadowVmId == null) {
      try (VcConnection vcConn =
                   vcConnector.acquireMonConnHigherTimeout(managerId,
                           destinationReplicationInfo.replicationPlacement.vcId)) {
        final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);
        jobToucher.run(jobExecution, () -> vm.reload());

        log.info("Reloaded the VM config.");

      }
    }
    jobExecution.onProgress(91);
    // Storage profile failures propagate and fail the job, unlike the network, consolidation and
    // power-on steps below, which only record warnings.
    applyStorageProfiles(destinationReplicationInfo.replicationPlacement, vmRef, managerId);

    mapNetworks(failoverPlacement.networkMappings,
              vmRef,
              vmName, managerId, vcId);
    jobExecution.onProgress(95);

    // Consolidation is enabled through the auth helper first, then started without waiting for the
    // returned task; a failure to start it becomes a warning.
    if (recoverySettings.snapshotOptions == SnapshotOptions.CONSOLIDATE) {
      authManagerUtils.enableDiskConsolidation(vmRef, managerId,
          destinationReplicationInfo.replicationPlacement.vcId);
      try (VcConnection vcConn =
          vcConnector.acquireMonitoringConnection(managerId,
              destinationReplicationInfo.replicationPlacement.vcId)) {
        final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);
        vm.consolidateDisks();
      } catch (Exception e) {
        log.warn("Couldn't start disk consolidation task {}", vmRef.getValue(), e);
        jobExecution.onWarning(new FailedToConsolidateVmDisksException(vmRef.getValue()), e);
      }
    }

    // Power-on failures become warnings, so the run still reaches its final state.
    powerOn(jobExecution, vmRef, managerId, vcId);
    if (failover) {
      // Shadow VM config files are removed only after a real failover and only when a layout was
      // captured in registerVm.
      if (shadowVmLayoutEx != null) {
        registerVmUtils.removeShadowVmConfigFiles(jobExecution,
            destinationReplicationInfo.managerId,
            destinationReplicationInfo.recoveryInfo.vcId,
            destinationReplicationInfo.shadowVmId,
            shadowVmLayoutEx);
      }
      // Saves the placement actually used as the new failover placement while keeping the stored
      // test placement unchanged.
      destinationReplicationRepo.setRecoverySettings(
          replicationId,
          new RecoverySettings(failoverPlacement,
              destinationReplicationService.getRecoverySettings(replicationId).testPlacement));
      // Failover returns the recovered state; a test falls through to polling the current
      // destination state.
      return destinationGroupMonitor.getRecoveredState(destinationReplicationInfo);
    }

    return destinationGroupMonitor.pollDestinationState(destinationReplicationInfo);
  }

  /**
   * Sets only the VM-level storage profile: the placement's profile, else the replica datastore's
   * default; when neither exists nothing is reconfigured. Task failures are rethrown, with
   * InvalidDeviceSpec reported as invalid recovery settings naming the property and device index,
   * and any exception then passes through exceptionConverter.convert.
   */
  private void applyVmxStorageProfile(ReplicationPlacement replicationPlacement,
                                   ManagedObjectReference vmRef,
                                   UUID managerId) {
    final String vcId = replicationPlacement.vcId;
    final String datastoreId = replicationPlacement.datastoreId;

    try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
      final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);

      String vmStorageProfile = replicationPlacement.storageProfileId != null ?
              replicationPlacement.storageProfileId : getDefaultStorageProfile(managerId, vcId, datastoreId);
      jobExecution.touch();

      if (vmStorageProfile != null) {
        ConfigSpec reconfigSpec = new ConfigSpec();
        ProfileSpec vmProfileSpec = diskHelper.getProfileSpec(
                jobExecution,
                vmStorageProfile,
                Optional.of(managerId),
                vcId,
                datastoreId);

        reconfigSpec.vmProfile = new ProfileSpec[] { vmProfileSpec };

        ManagedObjectReference taskRef = vm.reconfigure(reconfigSpec);
        taskHelper.awaitSuccess(taskRef,
                vcConn.getSettings(),
                e1 -> {
                  log.info("Failed to configure storage profiles", e1);
                  if (e1 instanceof InvalidDeviceSpec) {
                    throw new InvalidRecoverySettingsException(((InvalidDeviceSpec) e1).getProperty(),
                            String.valueOf(((InvalidDeviceSpec) e1).getDeviceIndex()));
                  }

                  throw exceptionConverter.convert(e1);
                },
                jobExecution::touch);
      }
    } catch (Exception e) {
      log.info("Failed to  configure storage profiles", e);
      throw exceptionConverter.convert(e);
    }
  }

  /**
   * Builds one reconfigure carrying the VM profile and one disk edit per virtual disk; skips the
   * call when there is neither. Failures propagate through exceptionConverter.convert, as in
   * applyVmxStorageProfile.
   */
  private void applyStorageProfiles(ReplicationPlacement replicationPlacement, ManagedObjectReference vmRef, UUID managerId) {
    final String vcId = replicationPlacement.vcId;
    final String datastoreId = replicationPlacement.datastoreId;

    log.debug("Configuring storage profile for VM {}/{}, and it's disks", vcId, vmRef.getValue());
    try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(managerId, vcId)) {
      final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);

      final ConfigInfo config = vm.getConfig();
      // Without device information no disk specs can be built, so the whole profile step is
      // skipped with a warning.
      if (config == null || config.getHardware() == null || config.getHardware().getDevice() == null) {
        log.warn("Unable to determine virtual hardware for VM {}/{}", vcId, vmRef.getValue());
        return;
      }

      // Computed before the VM profile so disk edits are known even when the VM profile turns out
      // null.
      VirtualDeviceSpec[] deviceChange = getDiskStorageProfilesChanges(config, replicationPlacement, managerId, vcId);

      String vmStorageProfile = replicationPlacement.storageProfileId;

      ConfigSpec reconfigSpec = new ConfigSpec();

      // Falls back to the replica datastore's default profile, which may itself be null.
      if (vmStorageProfile == null) {
        vmStorageProfile = getDefaultStorageProfile(managerId, vcId, datastoreId);
        jobExecution.touch();
      }

      // Example: no VM profile and two virtual disks still gives a reconfigure with two disk
      // edits; no profile and no disks skips the reconfigure.
      if (vmStorageProfile != null || deviceChange.length > 0) {
        if (vmStorageProfile != null) {
          ProfileSpec vmProfileSpec = diskHelper.getProfileSpec(
              jobExecution,
              vmStorageProfile,
              Optional.of(managerId),
              vcId,
              datastoreId);
          reconfigSpec.vmProfile = new ProfileSpec[] { vmProfileSpec };
        }
        if (deviceChange.length > 0) {
          reconfigSpec.setDeviceChange(deviceChange);
        }

        ManagedObjectReference taskRef = vm.reconfigure(reconfigSpec);
        taskHelper.awaitSuccess(taskRef,
            vcConn.getSettings(),
            e1 -> {
              log.info("Failed to configure storage profiles", e1);
              if (e1 instanceof InvalidDeviceSpec) {
                throw new InvalidRecoverySettingsException(((InvalidDeviceSpec) e1).getProperty(),
                        String.valueOf(((InvalidDeviceSpec) e1).getDeviceIndex()));
              }

              throw exceptionConverter.convert(e1);
            },
            jobExecution::touch);
      }
    } catch (Exception e) {
      log.info("Failed to  configure storage profiles", e);
      throw exceptionConverter.convert(e);
    }
  }

  /**
   * A missing default profile becomes null instead of failing the step; other exceptions from the
   * lookup propagate.
   */
  private String getDefaultStorageProfile(UUID managerId, String vcId, String datastoreId) {
    try {
      return pbmService.getDefaultProfile(Optional.of(managerId), vcId, datastoreId);
    } catch (StorageProfileNotFoundException e) {
      log.warn("Default storage profile is not found for vc {} and ds {}", vcId, datastoreId, " profile is set to null");
      return null;
    }
  }

  /**
   * Returns one edit spec for each VirtualDisk in the config, each carrying a profile spec: the
   * profile resolved for that disk, or else the default profile of the disk's datastore, looked up
   * once per datastore.
   */
  private VirtualDeviceSpec[] getDiskStorageProfilesChanges(ConfigInfo config,
                                                            ReplicationPlacement replicationPlacement,
                                                            UUID managerId,
                                                            String vcId) {
    // Cache scoped to this call; e.g. three disks on the same datastore with no resolved profile
    // cause one default lookup and share one spec.
    final Map<String, ProfileSpec> datastoreIdToDefaultProfileSpec = new HashMap<>();

    // The destination config counts as encrypted if the replication already holds a VM crypto key
    // or createImage set encryptDestinationVmx.
    final boolean destinationVmxEncrypted = destinationReplicationRepo.getVmCryptoKey(replicationId) != null
            || encryptDestinationVmx;

    return Arrays.stream(config.getHardware().getDevice())
                           .filter(device -> device instanceof VirtualDisk)
                           .map (device -> (VirtualDisk) device)
                           .map(disk -> {
                             // Matches the disk's device key against the placement entries; with
                             // no match the disk uses the replica datastore below.
                             Optional<DiskPlacement> diskPlacement = replicationPlacement.disks.stream()
                                                                            .filter(d -> d.diskKey == disk.key)
                                                                            .findAny();

                             // Passed as defaultToVmxProfile: true when the disk has its own
                             // crypto key or the destination config is unencrypted, false only for
                             // an unencrypted disk under an encrypted config.
                             final boolean defaultToVmxProfile = virtualDiskHelper.getDiskCryptoKey(disk.backing) != null
                                     || !destinationVmxEncrypted;

                             final String diskStorageProfile = storageHelper.resolveDiskStorageProfileId(diskPlacement,
                                     replicationPlacement, defaultToVmxProfile);

                             String diskDatastoreId = diskPlacement.isPresent() ?
                                                              diskPlacement.get().datastoreId :
                                                              replicationPlacement.datastoreId;

                             ProfileSpec diskProfileSpec;
                             // Only default-profile specs are cached, keyed by datastore, since a
                             // resolved disk profile can differ from disk to disk.
                             if (diskStorageProfile == null) {
                               if (datastoreIdToDefaultProfileSpec.containsKey(diskDatastoreId)) {
                                 diskProfileSpec = datastoreIdToDefaultProfileSpec.get(diskDatastoreId);
                               } else {
                                 // May be null when the datastore has no default; that null goes
                                 // on to getProfileSpec and its result is cached all the same.
                                 String defaultProfile = getDefaultStorageProfile(managerId, vcId, diskDatastoreId);
                                 jobExecution.touch();

                                 diskProfileSpec = diskHelper.getProfileSpec(
                                     jobExecution,
                                     defaultProfile,
                                     Optional.of(managerId),
                                     vcId,
                                     diskDatastoreId);
                                 datastoreIdToDefaultProfileSpec.put(diskDatastoreId, diskProfileSpec);
                               }
                             } else {
                               diskProfileSpec = diskHelper.getProfileSpec(
                                   jobExecution,
                                   diskStorageProfile,
                                   Optional.of(managerId),
                                   vcId,
                                   diskDatastoreId);
                             }

                             // An edit on the existing disk that carries only its single profile
                             // spec; the other arguments are left null.
                             return new VirtualDeviceSpec(VirtualDeviceSpec.Operation.edit, null, disk,
                                     new ProfileSpec[]{diskProfileSpec}, null, null);
                           }).toArray(VirtualDeviceSpec[]::new);
  }

  /**
   * Registration cannot proceed without the image's config file, so a missing one fails here.
   */
  private String getVmxFilePath(DatastoreInfo datastore, ManagedObjectReference imageMor) {
    final String path = getFilePath(datastore, imageMor, ConfigFileImage.FileType.config);
    if (path == null) {
      throw new RuntimeException("Couldn't find config file in image.");
    }

    return path;
  }

  /**
   * Returns null when the image has no nvram entry; commitImage checks for null before creating or
   * deleting the file.
   */
  private String getNvramFilePath(DatastoreInfo datastore, ManagedObjectReference imageMor) {
    final String path = getFilePath(datastore, imageMor, ConfigFileImage.FileType.nvram);

    // the nvram path is not validated, it may be absent from the image

    return path;
  }

  /**
   * Looks only at the first VM in the group image and returns the first config file of the
   * requested type as "[name] folder/file", e.g. "[ds1] repl1/test/vm.vmx" for a test; returns
   * null when none matches, and any failure is converted and rethrown.
   */
  private String getFilePath(DatastoreInfo datastore, ManagedObjectReference imageMor, ConfigFileImage.FileType type) {
    try (VlsiConnection hbrConn = hbrConnector.acquire()) {
      final GroupImage groupImage = hbrConn.createStub(GroupImage.class, imageMor);
      final VirtualMachineImage vmImage = groupImage.getVirtualMachines()[0];
      final ConfigFileImage[] configFiles = vmImage.getConfigFiles();
      for (ConfigFileImage configFile : configFiles) {
        if (ConfigFileImage.FileType.valueOf(configFile.getType()) == type) {
          return String.format("[%s] %s/%s", datastore.name, datastore.folder, configFile.baseFileName);
        }
      }

      return null;
    } catch (Exception e) {
      log.error("Failed retrieve image", e);
      throw exceptionConverter.convert(e);
    }
  }

  /**
   * Resolution order: placement in the request, then the stored failover or test placement for
   * this mode, then a default built from the manager's replication placement. Network mappings are
   * then normalized so both the mappings block and its list are set: a missing block becomes no
   * default network with an empty list, and a missing list keeps the default network with an empty
   * list.
   */
  private FailoverPlacement failoverPlacement(DestinationReplicationInfo destinationReplicationInfo) {
    FailoverPlacement failoverPlacement = recoverySettings.failoverPlacement;
    if (failoverPlacement == null) {
      final RecoverySettings recoverySettings = destinationReplicationRepo.getRecoverySettings(destinationReplicationInfo.replicationId);
      failoverPlacement = failover ?
          recoverySettings.failoverPlacement :
          FailoverTestPlacement.toFailoverPlacement(recoverySettings.testPlacement);
      if (failoverPlacement == null) {
        failoverPlacement = placementRepo.getReplicationPlacement(replication().managerId).toFailoverPlacement(null);
      }
    }
    if (failoverPlacement.networkMappings == null) {
      failoverPlacement =
          failoverPlacement.withNetworkMappings(new NetworkMappings(null, null, Collections.emptyList()));
    } else if (failoverPlacement.networkMappings.mappings == null) {
      failoverPlacement = failoverPlacement.withNetworkMappings(
          new NetworkMappings(failoverPlacement.networkMappings.defaultNetwork, null, Collections.emptyList()));
    }
    log.debug("Resolved failover placement {}", failoverPlacement);
    return failoverPlacement;
  }

  /**
   * Computes encryptDestinationVmx, asks the HBR group for a failover or test-bubble image at the
   * replica location, and waits on that task at progress 50 before registerVm runs.
   */
  private DestinationReplicationState createImage(JobExecution<DestinationReplicationState> jobExecution,
                                                  DatastoreInfo datastore,
                                                  String hbrGroupId, DestinationReplicationInfo destinationReplicationInfo) {
    final String vcId = destinationReplicationInfo.replicationPlacement.vcId;
    final String vmxStorageProfile = destinationReplicationInfo.replicationPlacement.storageProfileId;
    // Example: no stored crypto key and a VM profile id matching an encryption-enabled profile
    // gives true; an existing key, a non-encrypted profile or a null profile id gives false.
    encryptDestinationVmx =
            destinationReplicationRepo.getVmCryptoKey(replicationId) == null
                    &&
            pbmService.getStorageProfiles(Optional.of(destinationReplicationInfo.managerId), vcId)
                            .stream()
                            .filter(p -> p.isEncryptionEnabled && p.uniqueId.equals(vmxStorageProfile))
                            .findAny()
                            .isPresent();

    try (VlsiConnection hbrConn = hbrConnector.acquire()) {
      final ManagedObjectReference moRef = new MoRef(ReplicationGroup.class, hbrGroupId);
      final ReplicationGroup hbrSrvGroup = hbrConn.createStub(ReplicationGroup.class, moRef);

      // The image goes to the replica datastore uuid and the folder chosen for this mode in
      // recover, identified by the replication id.
      final Location loc = new HostFilePathLocation(datastore.uuid, datastore.folder);
      final IdentSpec vmImageLocation = new IdentSpec(replicationId, loc);
      final IdentSpec[] locations = { vmImageLocation };
      final ManagedObjectReference createImageMor;
      if (failover) {
        DormantRepSpec dormantRepSpec = null;
        // A dormant replication spec is built only when optimize-reverse is on, the config is not
        // being encrypted, trackDestination is explicitly true and replicated disks exist;
        // otherwise null is passed.
        if (runtimeConfig.isOptimizeReverse()
                && !encryptDestinationVmx
                && Boolean.TRUE.equals(recoverySettings.trackDestination)) {

          final List<ReplicaDiskInfo> replicatedDisks = destinationReplicationRepo.getReplicatedDisks(replicationId);
          if (!replicatedDisks.isEmpty()) {
            // Each replicated disk's hbr id is mapped to a new disk id derived from this fresh
            // "H4-" group id and the disk's own id.
            final String dormantRepId = "H4-" + UUID.randomUUID();
            dormantRepSpec = new DormantRepSpec();
            dormantRepSpec.groupId = dormantRepId;

            dormantRepSpec.diskMappings =
                    replicatedDisks.stream()
                            .map(d -> new IdentMapping(d.hbrDiskId, ReplicaDiskManagerService.generateDiskId(dormantRepId, d.diskId.toString())))
                            .toArray(IdentMapping[]::new);
          }
        }

        // Only the EXPOSE_PITS snapshot option sets the first boolean; the two true flags are
        // passed the same for both image kinds.
        createImageMor = hbrSrvGroup.createFailoverImage(recoverySettings.instanceId,
                                                         recoverySettings.snapshotOptions == SnapshotOptions.EXPOSE_PITS,
                                                         locations,
                                                         true,
                                                         true,
                                                         dormantRepSpec);
      } else {
        // A test image never carries a dormant replication spec.
        createImageMor = hbrSrvGroup.createTestBubbleImage(recoverySettings.instanceId,
                                                           recoverySettings.snapshotOptions == SnapshotOptions.EXPOSE_PITS,
                                                           locations,
                                                           true,
                                                           true,
                                                           null);
      }

      // Waits for the image task with progress 50, then passes the image reference to registerVm;
      // a failed task is reported as FailedToCreateFailoverImageException.
      return waitForHbrTaskAndResume(createImageMor,
          jobExecution,
          50,
          result -> {
            log.debug("Created image {}", result);
            return registerVm((ManagedObjectReference) result, datastore, destinationReplicationInfo);
          },
          new FailedToCreateFailoverImageException());
    } catch (HbrFault e) {
      // Handles HbrFault raised while creating the group stub or starting the image task.
      log.error("Failed to create failover {}image.", failover ? "" : "test ", e);
      throw exceptionConverter.convert(e, new FailedToCreateFailoverImageException());
    }
  }

  /**
   * For an encrypted destination with a shadow VM, creates the image's nvram file before the
   * commit and deletes it after a successful commit. A test skips the commit and goes straight to
   * postCommitImage.
   */
  private DestinationReplicationState commitImage(JobExecution<DestinationReplicationState> jobExecution,
                                                  ManagedObjectReference imageMor,
                                                  DestinationReplicationInfo replication, String hbrGroupId,
                                                  ManagedObjectReference vm, String vmName, String vcId,
                                                  DatastoreInfo datastoreInfo,
                                                  FailoverPlacement failoverPlacement,
                                                  FileLayoutEx shadowVmLayoutEx) {
    // The nvram path may be null when the image has none; it is used only after a null check.
    final String nvramFilePath = datastoreHelper.stripDsName(getNvramFilePath(datastoreInfo, imageMor));
    String dcName = null;
    String datastoreName = null;

    // Datastore and datacenter names are resolved only in this case; otherwise they stay null and
    // are read only under the same condition in the commit callback.
    if (replication.shadowVmId != null && encryptDestinationVmx) {
      try (VcConnection vc =
                   vcConnector.acquireMonitoringConnection(replication.managerId, vcId)) {

        datastoreName = vc.createStub(Datastore.class, replication.replicationPlacement.datastoreId).getName();
        dcName = vc.createStub(Datacenter.class,
                ManagedEntityHelper.getParentOfType(vc,
                        new MoRef(Datastore.class, replication.replicationPlacement.datastoreId),
                        Datacenter.class)).getName();

        if (nvramFilePath != null) {
          datastoreVmxFileService.createFile(replication.managerId,
                  vcId, dcName, datastoreName, nvramFilePath);
        }
      }
    }

    // A test image is never committed.
    if (!failover) {
      return postCommitImage(vm, vmName, vcId, failoverPlacement, shadowVmLayoutEx);
    }
    log.debug("Committing image.");
    try (VlsiConnection hbrConn = hbrConnector.acquire()) {
      final ManagedObjectReference moRef = new MoRef(ReplicationGroup.class, hbrGroupId);
      final ReplicationGroup hbrSrvGroup = hbrConn.createStub(ReplicationGroup.class, moRef);

      final ManagedObjectReference commitToImageTask = hbrSrvGroup.commitToImage(imageMor, false);
      // Effectively final copies so the commit callback can read the names.
      String finalDcName = dcName;
      String finalDatastoreName = datastoreName;
      return waitForHbrTaskAndResume(commitToImageTask,
          jobExecution,
          80,
          unused -> {

            // Same condition as above, so the names are set whenever they are used here.
            if (replication.shadowVmId != null &&
                    encryptDestinationVmx) {

              if (nvramFilePath != null) {
                datastoreVmxFileService.deleteFile(replication.managerId, vcId,
                        finalDcName, finalDatastoreName, nvramFilePath);
              }
            }

            // Runs only after the commit task succeeds; a failed commit is reported as
            // FailedToCommitImageException.
            return postCommitImage(vm, vmName, vcId, failoverPlacement, shadowVmLayoutEx);
          },
          new FailedToCommitImageException());
    } catch (ManagedObjectNotFound monf) {
      // A missing managed object here is reported as bad user input on the placement datastore,
      // using the replica datastore uuid.
      log.debug("Datastore not found", monf);
      throw new BadUserInput("placement.datastore.moid", datastoreInfo.uuid);
    } catch (HbrFault e) {
      log.error("Failed to commit failover image.", e);
      throw exceptionConverter.convert(e, new FailedToCommitImageException());
    }
  }

  /**
   * Skipped unless power-on was requested; any failure, including a failed power-on task, is
   * caught and turned into a warning, so the recovery still completes.
   */
  private void powerOn(JobExecution<DestinationReplicationState> jobExecution, ManagedObjectReference vmRef, UUID managerId, String vcId) {
    if (!recoverySettings.powerOn) {
      return;
    }
    log.debug("Powering on vm {} ", vmRef.getValue());
    try (VcConnection vcConn =
         vcConnector.acquireMonitoringConnection(managerId, vcId)) {
      final VirtualMachine vm = vcConn.createStub(VirtualMachine.class, vmRef);
      taskHelper.awaitSuccess(vm.powerOn(null),
          vcConn.getSettings(),
          e1 -> {
            throw exceptionConverter.convert(e1, new FailedToPowerOnVmException(vmRef.getValue(), e1));
          },
          jobExecution::touch);
    } catch (Exception e) {
      log.warn("Could not power on vm {}", vmRef.getValue(), e);
      jobExecution.onWarning(new FailedToPowerOnVmException(vmRef.getValue()), e);
    }
  }

  /**
   * Applies the requested CPU count, cores per socket, memory and, with GENERATE_NEW, a new MAC
   * address; customization failures become warnings. For a test the VM's methods are also
   * disabled, and failures in that call propagate.
   */
  private void customizeVm(ManagedObjectReference vmRef, UUID managerId, String vcId) {
    final CustomVirtualHardware hwCustomization = recoverySettings.customVirtualHardware;
    if (hwCustomization != null) {
      log.debug("Customizing VM hardware{}", recoverySettings.customVirtualHardware);
      try {
        virtualHardwareCustomizer.customizeHw(vmRef.getValue(),
            managerId,
            vcId,
            hwCustomization.numCpus,
            hwCustomization.numCoresPerSocket,
            hwCustomization.memoryInMB,
            hwCustomization.macAddressPolicy == CustomVirtualHardware.MacAddressPolicy.GENERATE_NEW);
      } catch (Exception e) {
        jobExecution.onWarning(new VirtualHardwareCustomizationException(vmRef.getValue()), e);
      }
    }
    if (!failover) {
      log.debug("Disabling VM methods");
      authManagerUtils.disableTestVmMethods(vmRef, vcId);
    }
  }

  /**
   * Every failure triggers the factory's test-failover cleanup for this replication, whether the
   * run was a failover or a test.
   */
  @Override
  public void onFail(Exception e) {
    jobFactory.cleanupFailoverTestJob(replicationId);
  }

  /**
   * The workflow name tells "failover" apart from "failoverTest", and the workflow is scoped to
   * this replication id.
   */
  @Override
  public WorkflowInfo getWorkflowInfo() {
    return new WorkflowInfo(
        failover ? "failover" : "failoverTest",
        "replication",
        replicationId);
  }
}
