/*
 * Applies new storage profile settings to the destination storage of one VM replication, as a
 * job-engine job that also listens for its own task's completion. execute takes a lock shared by
 * every job of the same vApp replication, re-reads the replication, rejects it unless recovery has
 * not started, and checks each requested profile's encryption against the disks. Without an RT VM
 * it works on an independent disk: it updates the disk's profile in place, deletes and recreates
 * the disk, or creates one. With an RT VM it asks RtVmService to update the VM. Each path chains
 * vCD tasks through nextStep and ends in moveReplica, which either records the new datastores or
 * asks the manager to move replica files. The vappLocker field is shared state across these
 * asynchronous steps.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToApplyStorageSettingsToRtVmException;
import com.vmware.h4.cloud.api.exceptions.TargetOvdcStoragePolicyEncryptionRequired;
import com.vmware.h4.cloud.api.exceptions.VmReplicationAlreadyRecoveredException;
import com.vmware.h4.cloud.api.exceptions.VmStoragePolicyEncryptionMismatchException;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.model.ReservationResult;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.service.DatastoreManagementService;
import com.vmware.h4.cloud.service.DestinationCloudResolver;
import com.vmware.h4.cloud.service.ReplicationStateProvider;
import com.vmware.h4.cloud.service.RtVmService;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.manager.api.exceptions.LockTimeoutException;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.api.rest.schema_v1_5.DiskType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminDiskRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class VmStorageProfileJob extends C4BaseVmReplicationJob
        implements Job<SingleVmReplicationInfo>, JobListener<SingleVmReplicationInfo> {

    /**
     * Requested settings, which may be null: validateStorage then skips every check, and
     * moveIndependentDisk falls back to the replication's current storage profile.
     */
    public final StorageProfileSettings storageProfileSettings;

    @Autowired
    protected DatastoreManagementService datastoreManagementService;
    @Autowired
    protected DestinationCloudResolver destinationResolver;
    @Autowired
    protected ReplicationStateProvider replicationState;
    @Autowired
    protected LocalVcloudInventoryService localVcloudInventoryService;
    @Autowired
    protected VcloudStorageProfileCache storageProfileCache;
    @Autowired
    protected RtVmService rtVmService;

    /**
     * Created anew by each execute call and held across the chained asynchronous steps; it stays
     * null until then, which is why releaseVappLock checks it.
     */
    protected JobLock vappLocker;

    public VmStorageProfileJob(String replicationId, StorageProfileSettings storageProfileSettings) {
        super(replicationId);
        this.storageProfileSettings = storageProfileSettings;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> execution) {
        // This first read serves only to build the lock id and the lock-timeout error; the body
        // re-reads the replication once the lock is held.
        execution.onProgress(0);
        VmReplication replication = vmReplication(replicationId);
        // Keying the lock on the vApp replication id makes jobs for different VMs of the same vApp
        // wait on one another.
        String lockId = "vapp_" + replication.vappReplicationId;
        vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
        // The first lambda runs once the lock is acquired within defaultLockTimeout; the second
        // reports a LockTimeoutException to the execution instead.
        return vappLocker.lock(lockId, defaultLockTimeout, execution.task.id.toString(), execution, acquired -> {

            //Re-read replication because it may be changed while the job was waiting for lock to become available
            VmReplication updatedReplication = vmReplication(replicationId);
            // Both validations run before any vCD or manager change, so a rejected request leaves
            // storage untouched.
            validateRecoveryState(updatedReplication);
            validateStorage(updatedReplication, storageProfileSettings);
            VdcInfo vdcInfo = getVdcInfo(updatedReplication.destinationInfo.vdcId, false);
            log.debug("Applying storage settings {} to VM replication {}", storageProfileSettings, replicationId);

            // A null rtVmId means there is no RT VM, so only the independent disk carries the
            // replica.
            if (updatedReplication.rtVmId == null) {
                return moveIndependentDisk(execution, updatedReplication, vdcInfo);
            } else {
                return updateRtVmStorageProfile(execution, updatedReplication, storageProfileSettings);
            }
        }, () -> {
            log.debug("Failed to acquire lock for RT vApp storage profile update.");
            execution.onFail(new LockTimeoutException(replication.vappReplicationId));
        });
    }

    /**
     * Only NOT_STARTED passes. COMPLETE gets an error that carries the recovered VM and vApp ids,
     * and any other state fails with the state's name.
     */
    protected void validateRecoveryState(VmReplication replication) {
        if(replication.recoveryState == RecoveryState.COMPLETE) {
            throw new VmReplicationAlreadyRecoveredException(replicationId, replication.recoveredVmId,
                    replication.destinationInfo.recoveredVappId);
        }
        else if (replication.recoveryState != RecoveryState.NOT_STARTED){
            throw new com.vmware.h4.manager.api.exceptions.IllegalStateException("recoveryState", replication.recoveryState.name());
        }
    }

    /**
     * Example: with settings null or a blank storageProfileId, newStorageProfile is the
     * replication's current profile, so an existing disk takes the in-place update path. A
     * different non-blank id leads to delete and recreate instead.
     */
    protected SingleVmReplicationInfo moveIndependentDisk(JobExecution<SingleVmReplicationInfo> execution, VmReplication replication, VdcInfo vdcInfo){
        //No RT VM - just move independent disk to the new datastore
        String newStorageProfile = storageProfileSettings != null
                && !StringUtils.isBlank(storageProfileSettings.storageProfileId) ? storageProfileSettings.storageProfileId : replication.storageProfile;

        //Find existing independent disk
        Optional<QueryResultAdminDiskRecordType> disk = datastoreManagementService.findDiskOpt("name", replicationId);
        execution.touch();
        if(disk.isPresent()){
            // The query record carries a URN, and the later calls work with the plain id extracted
            // from it.
            String diskId = VcdApiUtil.urn2id(disk.get().getId());
            // The recreated disk keeps the size reported by the existing disk record.
            if(newStorageProfile.equals(replication.storageProfile)){
                //Simple update storage profile - the least invasive case
                return updateIndependentDiskProfile(execution, replication, newStorageProfile, diskId,
                        disk.get().getSizeMb(), vdcInfo);
            }
            else{
                //Different storage profile: delete the existing disk and create a new one
                return deleteIndependentDisk(execution, replication, newStorageProfile, diskId, disk.get().getSizeMb(), vdcInfo);
            }
        }
        else{
            //No existing disk - create a new one sized by the replication's space requirement
            long spaceRequirementInBytes = replicationState.withState(replication).destinationState.spaceRequirement;
            // The replication's space requirement is in bytes and is converted to MB for the
            // reservation. The null owner passed below makes chownIndependentDisk skip restoring
            // an owner, since there was no earlier disk.
            long spaceRequirementsInMb = datastoreManagementService.diskBytesToMb(spaceRequirementInBytes);
            execution.touch();
            return createIndependentDisk(execution, replication, newStorageProfile, spaceRequirementsInMb, null, vdcInfo);
        }
    }

    /**
     * Matches the new profile id against the ids derived from the hrefs of the vDC's storage
     * profiles, and fails with StorageProfileNotFoundException if none matches. It then fetches
     * the disk, sets the profile and submits the update task through an admin client. On success
     * the reservation result is rebuilt for the same disk id and moveReplica runs. On failure the
     * job falls back to delete and recreate.
     */
    protected SingleVmReplicationInfo updateIndependentDiskProfile(JobExecution<SingleVmReplicationInfo> execution,
                                                                   VmReplication replication,
                                                                   String newStorageProfile,
                                                                   String diskId,
                                                                   long sizeInMb,
                                                                   VdcInfo vdcInfo) {
        //Only the storage profile is updated; the vDC thin provisioning setting is ignored here.
        try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            //Resolve the storage profile ref
            ReferenceType vdcStorageProfile = vdcInfo.vdc.getVdcStorageProfiles().getVdcStorageProfile().stream()
                    .filter(rt -> VcdApiUtil.href2id(rt.getHref()).equals(newStorageProfile)).findAny()
                    .orElseThrow(() -> new StorageProfileNotFoundException(newStorageProfile));

            log.debug("Profile name: {}", vdcStorageProfile.getName());
            DiskType disk = vcd.getDisk(diskId);
            disk.setStorageProfile(vdcStorageProfile);
            TaskType moveDiskTask = vcd._updateIndependentDisk(disk);
            // 40 is the progress reported for this step; the success lambda runs only after the
            // update task completes.
            return nextStep(execution, moveDiskTask.getId(), 40, (response, taskId) -> {
                return moveReplica(execution, replication, getIndependentDiskReservationResult(replication, diskId), true);
            }, (debugInformation, details, taskId, e) ->{
                //On fail, recreate the disk with the new storage profile
                log.warn("Failed to update independent disk {} with task {}. Debug info: {}, details: {}.",
                        diskId, taskId, debugInformation, details, e);
                // resume continues the same execution with the fallback, passing the same profile
                // and size, so a failed in-place update still ends with a disk on the new profile.
                jobEngine.resume(execution, data -> deleteIndependentDisk(execution, replication, newStorageProfile, diskId, sizeInMb, vdcInfo));
            });
        }
    }

    /**
     * Reads the disk's owner before deleting it, because the owner can no longer be read
     * afterwards. Any error while reading it is only logged, and oldUser then stays null. When the
     * delete task completes, a replacement disk is created with the same size and the saved owner.
     */
    protected SingleVmReplicationInfo deleteIndependentDisk(JobExecution<SingleVmReplicationInfo> execution, VmReplication replication, String newStorageProfile, String diskId, long sizeInMb, VdcInfo vdcInfo) {
        try(VcloudClient vcd = vcloudConnector.acquire()) {
            ReferenceType ownerUser = null;
            try {
                //The owner may not be resolvable; continue without it
                DiskType disk = vcd.getDisk(diskId);
                ownerUser = disk.getOwner().getUser();
            }
            catch (Exception e){
                log.warn("Unable to determine the owner of the disk: " + diskId, e);
            }

            // Copied into an effectively final variable so the completion lambda below can capture
            // it.
            final ReferenceType oldUser = ownerUser;
            TaskType deleteDiskTask = vcd._deleteIndependentDisk(VcdApiUtil.urn2id(diskId));
            return nextStep(execution, deleteDiskTask.getId(), (response, taskId) -> {
                return createIndependentDisk(execution, replication, newStorageProfile, sizeInMb, oldUser, vdcInfo);
            }, 40);
        }
    }

    /**
     * reserveDatastoreForReplication starts a disk-creating task. When that task finishes, its
     * result is the new disk's URN, which is converted to an id before the thin-provisioning step.
     * Progress is 50.
     */
    protected SingleVmReplicationInfo createIndependentDisk(JobExecution<SingleVmReplicationInfo> execution,
                                                            VmReplication replication,
                                                            String newStorageProfile,
                                                            long sizeInMb,
                                                            ReferenceType oldUser, VdcInfo vdcInfo) {
        DatastoreManagementService.DiskTaskInfo info = datastoreManagementService
                .reserveDatastoreForReplication(replication, newStorageProfile, sizeInMb);
        return nextStep(execution, info.taskId, (diskId, taskId) -> {
            return ensureThinIndependentDisk(execution, VcdApiUtil.urn2id(diskId), oldUser, replication, sizeInMb, vdcInfo);
        }, 50);
    }

    /**
     * Builds the reservation result first. If the vDC has thin provisioning enabled, the disk goes
     * straight to the owner restore. Otherwise it is converted to thin using the vim server UUID
     * and VM moref from that result, and the owner restore runs as the continuation.
     */
    protected SingleVmReplicationInfo ensureThinIndependentDisk(JobExecution<SingleVmReplicationInfo> execution,
                                                                String diskId,
                                                                ReferenceType oldUser,
                                                                VmReplication replication,
                                                                long sizeInMb,
                                                                VdcInfo vdcInfo) {
        ReservationResult reservationResult = getIndependentDiskReservationResult(replication, diskId);
        if(vdcInfo.isThinProvEnabled) {
            return chownIndependentDisk(diskId, oldUser, execution, replication, reservationResult);
        }
        return convertIndependentDiskToThin(execution, diskId, replication.id,
                reservationResult.vimServerUuid,
                reservationResult.vmMoref,
                sizeInMb * DatastoreManagementService.ONE_MB_IN_BYTES,
                step -> chownIndependentDisk(diskId, oldUser, execution, replication, reservationResult));
    }

    /**
     * Failing to restore the owner is reported as a warning on the execution and does not stop the
     * job. Either way the flow continues into moveReplica, flagged as an independent disk.
     */
    @SuppressWarnings("WeakerAccess")
    public SingleVmReplicationInfo chownIndependentDisk(String diskId, ReferenceType oldUser,
                                   JobExecution<SingleVmReplicationInfo> execution,
                                   VmReplication replication,
                                   ReservationResult reservationResult) {
        //Restore the previous owner of the disk
        if (oldUser == null) {
            log.debug("Cannot restore owner of newly created DiskId: {}", diskId);
        } else {
            log.debug("Newly created DiskId: {}, restoring owner: {}", diskId, oldUser.getHref());
            try (VcloudClient vcd = vcloudConnector.acquire()) {
                execution.touch();
                vcd.chownIndependentDisk(diskId, oldUser);
                log.debug("Owner restored.");
            } catch (Exception e) {
                log.warn("Could not restore disk owner!", e);
                execution.onWarning(e, null);
            }
        }
        return moveReplica(execution, replication, reservationResult, true);
    }

    /**
     * Combines the datastore reservation for the disk with the list of disks the manager
     * replicates. Each listed disk gets a placement on the same datastore id, moref and storage
     * profile as the reservation. Example: three replicated disks give three placements, all on
     * the reservation's datastore.
     */
    protected ReservationResult getIndependentDiskReservationResult(VmReplication replication, String independentDiskId) {
        ReservationResult result = datastoreManagementService.getReservationResult(replication.id, independentDiskId);
        String owner = replicationOwner(replication);
        List<ReservationResult.DiskPlacement> disksPlacements;
        try (ManagerClient mgr = managerConnector.acquire(owner)) {
            List<ReplicatedDiskInfo> diskInfos = mgr.listReplicatedDisks(replication.managerReplicationId);
            disksPlacements = diskInfos.stream().map(d ->
                    new ReservationResult.DiskPlacement(d.uuid.toString(), d.diskKey, d.baseName, result.datastoreId, result.datastoreMoref, result.storageProfileId))
                    .collect(Collectors.toList());
        }
        return result.withDisks(disksPlacements);
    }

    /**
     * RtVmService submits the vCD task. On success the RT VM's new placement is read at progress
     * 60. On failure the execution fails with an error that wraps the task exception and names the
     * RT VM.
     */
    protected SingleVmReplicationInfo updateRtVmStorageProfile(JobExecution<SingleVmReplicationInfo> execution,
                                                               VmReplication replication,
                                                               StorageProfileSettings storageProfileSettings) {
        TaskType task = rtVmService.updateRtVmStorageProfile(replication, storageProfileSettings);

        return nextStep(execution, task.getId(), 60,
                (data, taskId) -> getRtVmReservationResult(execution, replication),
                (debugInfo, details, taskId, e) -> {
            log.error("vCD task {} failed. Debug info: {}, details: {}", taskId, debugInfo, details);
            execution.onFail(new FailedToApplyStorageSettingsToRtVmException(e, replication.rtVmId));
        });
    }

    /**
     * The placement comes from the RT VM as it now stands, so moveReplica compares against where
     * vCD actually put it.
     */
    protected SingleVmReplicationInfo getRtVmReservationResult(JobExecution<SingleVmReplicationInfo> execution, VmReplication replication) {
        ReservationResult reservationResult = rtVmService.getRtVmReservationResult(replication.rtVmId,
                replication.managerReplicationId);
        execution.onProgress(65);

        return moveReplica(execution, replication, reservationResult, false);
    }

    /**
     * Chooses between only recording datastore info and moving replica files, based on
     * datastoresChanged. On the move branch the vApp lock is released in the finally block once
     * the move request returns or throws.
     */
    protected SingleVmReplicationInfo moveReplica(JobExecution<SingleVmReplicationInfo> execution, VmReplication replication, ReservationResult reservationResult, boolean independentDisk) {
        log.debug("Replication reservation details: {}", reservationResult);

        boolean datastoresChanged = datastoresChanged(replication, reservationResult);

        if (!datastoresChanged) {
            //Datastores are unchanged; only the stored replication datastore info is updated
            log.info("No need to move the replica files for replication {}", replication.id);
            // Datastore info is still saved even when nothing moves, because the reservation
            // result may carry other new values such as the storage profile.
            updateVmReplicationDatastore(replication.id, null, reservationResult, independentDisk);
            return replicationStateProvider.withState(replication);
        } else {
            log.debug("{} moved to datastores: {}", independentDisk ? "Indenpendent disk" : "Rt VM", reservationResult);
            ReplicationPlacement placement = getReplicationPlacement(replication, null, reservationResult);
            String owner = replicationOwner(replication);
            try (ManagerClient mgr = managerConnector.acquire(owner)) {
                // The manager client is acquired for the replication's owner. The task's result is
                // the list of replicated disks after the move.
                ApiTask<List<ReplicatedDiskInfo>> task = mgr.moveReplicaFiles(replication.managerReplicationId, placement);

                return nextStep(execution, task, 99, result -> {
                    //switchDatastores task completed
                    return replicationMoved(replication, reservationResult, result, independentDisk);
                });
            } finally {
                releaseVappLock();
            }
        }
    }

    /**
     * The manager's disk list is only logged. The stored datastore info comes from the reservation
     * result, as in the no-move branch.
     */
    private SingleVmReplicationInfo replicationMoved(VmReplication replication, ReservationResult reservationResult, List<ReplicatedDiskInfo> replicatedDiskInfos, boolean independentDisk) {
            log.debug("Manager switchDatastores task result: {}", replicatedDiskInfos);
            updateVmReplicationDatastore(replication.id, null, reservationResult, independentDisk);
            return replicationStateProvider.withState(replication);
    }

    /**
     * Returns true if the VM-level datastore moref differs, or if any replication disk sits on a
     * different datastore than the placement for its UUID. A disk with no placement looks up null,
     * which counts as changed. Duplicate UUIDs among the placements make Collectors.toMap throw
     * IllegalStateException.
     */
    private boolean datastoresChanged(VmReplication replication, ReservationResult reservationResult) {
        boolean vmDatastoreChanged = !replication.datastoreMoref.equals(reservationResult.datastoreMoref);
        Map<String, String> diskUuidToNewDatastoreMoId = reservationResult.diskPlacements.stream()
                .collect(Collectors.toMap(d -> d.uuid, d -> d.datastoreMoId));

        boolean diskDatastoresChanged = replication.replicationDisks.stream().filter(rd -> {
            String newDatastoreMoId = diskUuidToNewDatastoreMoId.get(rd.uuid);
            return !rd.datastoreMoref.equals(newDatastoreMoId);
        }).count() > 0;

        return vmDatastoreChanged || diskDatastoresChanged;
    }

    /**
     * A null settings object skips every check. The current profile is the replication's own, or
     * the first profile listed for the destination vDC when it is empty. The current profile's
     * encryption then decides whether the requested VM-level profile is acceptable.
     */
    private void validateStorage(VmReplication replication, StorageProfileSettings settings) {
        if(settings == null){
            return;
        }

        if (StringUtils.isNotEmpty(settings.storageProfileId)) {
            validateStorageProfile(settings.storageProfileId, replication.destinationInfo.vdcId);
        }
        String effectiveStorageProfile = (StringUtils.isEmpty(replication.storageProfile))
                ? vcloudInventoryService.browseStorageProfiles(replication.destinationInfo.vdcId).get(0).id
                : replication.storageProfile;
        boolean encryptedDestination = localVcloudInventoryService.isEncryptionEnabledPolicy(effectiveStorageProfile);
        validateEncryptionPolicy(encryptedDestination, replication.vmName,  settings.storageProfileId);
        // Keys on diskKey, so duplicate keys make toMap throw IllegalStateException. A null
        // diskEncrypted value makes it throw NullPointerException.
        Map<Integer , Boolean> diskEncryption = replication.replicationDisks.stream()
                .collect(Collectors.toMap(k -> k.diskKey, v -> v.diskEncrypted));

        if (settings.vmDiskSettings != null) {
            settings.vmDiskSettings.stream()
                    .forEach(d -> {
                        // A disk key missing from the map gives null, which Boolean.TRUE.equals
                        // treats as unencrypted.
                        validateEncryptionPolicy(Boolean.TRUE.equals(diskEncryption.get(d.diskKey)), replication.vmName, d.storageProfile);
                        validateStorageProfile(d.storageProfile, replication.destinationInfo.vdcId);
                    });
        }
    }

    /**
     * An empty profile means "unchanged" and passes. Otherwise the encryption state of the data
     * and of the target policy must agree. Unencrypted data on an encryption policy, or encrypted
     * data on a plain policy, each throws a different exception that names the VM and the
     * profile's display name.
     */
    public void validateEncryptionPolicy(boolean alreadyEncrypted, String vmName, String storageProfile) {
        if (StringUtils.isEmpty(storageProfile)) {
            return;
        }
        boolean isEncryptionEnabledPolicy = localVcloudInventoryService.isEncryptionEnabledPolicy(storageProfile);
        String storageProfileName = storageProfileCache.storageProfileName(storageProfile);
        if(alreadyEncrypted == false && isEncryptionEnabledPolicy) {
            throw new VmStoragePolicyEncryptionMismatchException(vmName, storageProfileName);
        }
        else if(alreadyEncrypted == true && isEncryptionEnabledPolicy == false){
            throw new TargetOvdcStoragePolicyEncryptionRequired(vmName, storageProfileName);
        }
    }

    protected void releaseVappLock(){
        if(vappLocker != null){
            vappLocker.releaseLock();
        }
    }

    /**
     * JobListener callback that releases the vApp lock when the task completes, covering paths
     * where moveReplica did not release it.
     */
    public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
        releaseVappLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Identifies the work as the "applyStorageProfile" workflow on the "vmReplication" with
        // this replication id.
        return new WorkflowInfo("applyStorageProfile", "vmReplication", replicationId);
    }

}
