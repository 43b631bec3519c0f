/*
 * Checks and starts the relocation of a destination replica's files to another datastore and
 * folder, and returns the replication server's move task reference without waiting for the move to
 * end. execute loads the replication and refuses it once recovery has begun. It checks host
 * eligibility for every datastore involved, validates storage profiles and disk keys, marks the
 * replica as moving, prepares hosts and pushes crypto keys, then calls startMoveInHbrServer. That
 * method creates the target folders, builds a VM-level spec plus per-disk specs through
 * buildDiskSpec, and asks the server to move. datastoreCache is shared by every datastore lookup
 * made during one job instance.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.api.SourceVmInfo;
import com.vmware.h4.common.error.ExceptionConversionService;
import com.vmware.h4.common.job.JobToucher;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.ReplicaMoveContext;
import com.vmware.h4.replicator.api.StartMoveReplicaDestinationResponse;
import com.vmware.h4.replicator.api.exceptions.InvalidReplicationPlacementException;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;
import com.vmware.h4.replicator.replication.util.NfcHostManagerService;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.h4.replicator.vc.PbmService;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.hbr.replica.DiskSpec;
import com.vmware.vim.binding.hbr.replica.HostFilePathLocation;
import com.vmware.vim.binding.hbr.replica.IdentSpec;
import com.vmware.vim.binding.hbr.replica.VirtualMachine;
import com.vmware.vim.binding.hbr.replica.VirtualMachineSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Moves destination replica files from the original location to a different datastore/folder.
 */
public class StartMoveReplicaDestinationJob implements Job<StartMoveReplicaDestinationResponse> {
    private static final Logger log = LoggerFactory.getLogger(StartMoveReplicaDestinationJob.class);

    protected final String replicationId;
    /**
     * Passed to each datastoreHelper.getDatastore call in both startMoveInHbrServer and
     * buildDiskSpec, so all lookups in this job use the same map.
     */
    protected final Map<String, DatastoreInfo> datastoreCache = new HashMap<>();
    /**
     * Holds the target vcId, datastoreId, datastoreFolder, storageProfileId and per-disk
     * overrides; disks absent from disks keep their current placement because buildDiskSpec skips
     * them.
     */
    protected final ReplicationPlacement moveSettings;

    @Autowired
    protected DestinationReplicationRepo replicationRepo;
    @Autowired
    protected HbrConnector hbrConnector;
    @Autowired
    protected ExceptionConversionService exceptionConverter;
    @Autowired
    protected HbrUtil hbrUtil;
    @Autowired
    protected NfcHostManagerService hostService;
    @Autowired
    protected DatastoreHelper datastoreHelper;
    @Autowired
    protected VcConnector vcConnector;
    @Autowired
    protected PbmService pbmService;
    @Autowired
    protected StorageHelper storageHelper;
    @Autowired
    protected JobToucher jobToucher;

    public StartMoveReplicaDestinationJob(String replicationId, ReplicationPlacement moveSettings) {
        this.replicationId = replicationId;
        this.moveSettings = moveSettings;
    }

    @Override
    public StartMoveReplicaDestinationResponse execute(JobExecution<StartMoveReplicaDestinationResponse> jobExecution) {
        log.debug("Moving destination replica files {}", moveSettings);
        jobExecution.onProgress(0);

        final DestinationReplicationInfo replication = replicationRepo.getDestinationReplicationInfo(replicationId);

        // A move is allowed only when there is no recovery info or recovery is NOT_STARTED; any
        // other state is rejected with the state name.
        if (replication.recoveryInfo != null && replication.recoveryInfo.recoveryState != RecoveryState.NOT_STARTED) {
            throw new com.vmware.h4.manager.api.exceptions.IllegalStateException("recoveryState",
                    replication.recoveryInfo.recoveryState.name());
        }

        // The VC connection is closed by try-with-resources before the later steps acquire their
        // own connections.
        try (VcConnection vcConn = vcConnector.acquire(moveSettings.vcId)) {
            final Set<String> datastoreIds = new HashSet<>();
            // With a null datastoreId the current replication datastore goes into the check set
            // instead, e.g. current "ds-1" and no general change gives {"ds-1"} plus any per-disk
            // datastores.
            final boolean hasGeneralDatastoreChange = moveSettings.datastoreId != null;
            datastoreIds.add(hasGeneralDatastoreChange ? moveSettings.datastoreId : replication.replicationPlacement.datastoreId);

            //add any datastores for disks not referenced in the new replication settings - these will not be
            //changing and thus the VC instance needs access to the existing datastores
            datastoreIds.addAll(replication.replicationPlacement.disks.stream()
                .filter(d -> !moveSettings.disks.contains(d)).map(d -> d.datastoreId).collect(Collectors.toList()));

            //add datastores for each of the disk destination settings to make sure that the specific
            //disk changes specified as overrides are possible
            datastoreIds.addAll(moveSettings.disks.stream().map(d -> d.datastoreId).collect(Collectors.toList()));

            // An empty eligible-host result is only reported as a warning, and execution continues
            // to the move.
            if (CollectionUtils.isEmpty(hostService.findEligibleHosts(vcConn, datastoreIds))) {
                //only a warning, so the actual replica move is still performed
                InvalidReplicationPlacementException invalidPlacement = new InvalidReplicationPlacementException();
                jobExecution.onWarning(invalidPlacement, invalidPlacement);
            }
        }
        jobExecution.onProgress(5);

        final CryptoKey vmCryptoKey = replicationRepo.getVmCryptoKey(replicationId);

        // The replication is read again here for its source VM info; when that info is null,
        // vmName stays null for the profile check.
        SourceVmInfo sourceVmInfo = replicationRepo.getDestinationReplicationInfo(replicationId).sourceVmInfo;
        String vmName = null;
        if (sourceVmInfo != null) {
            vmName = sourceVmInfo.sourceVmName;
        }
        pbmService.validateEncryptedStorageProfile(jobExecution, moveSettings, replication.replicationPlacement.storageProfileId,
                replicationRepo.getReplicatedDisks(replicationId), vmName);
        pbmService.validateStorageProfileCompatibility(jobExecution, moveSettings);

        jobExecution.onProgress(15);

        final List<ReplicaDiskInfo> replicaDisks = replicationRepo.getAllDisks(replicationId);

        // Runs before setMovingReplica, so a request with unknown disk keys fails before the
        // replica is flagged as moving.
        validateSettings(replicaDisks);

        // This method does not clear the flag, including when a later step throws.
        replicationRepo.setMovingReplica(replicationId, true);

        jobExecution.onProgress(20);

        hostService.autoEnableHosts(jobExecution, moveSettings);

        jobExecution.onProgress(25);

        // Collectors.toMap throws IllegalStateException if two placements share a diskKey, so
        // duplicate overrides fail here.
        final Map<Integer, DiskPlacement> placementByKey = moveSettings.disks.stream().collect(Collectors.toMap(placement -> placement.diskKey, placement -> placement));

        // The push gets every replica disk plus the per-disk placements, not only the general
        // target datastore.
        jobToucher.run(jobExecution, () -> hostService.pushCryptoKeys(moveSettings.vcId, moveSettings.datastoreId, vmCryptoKey, replicaDisks, placementByKey));
        log.debug("Pushed crypto keys to hosts for replication {} while moving replica files", replicationId);

        jobExecution.onProgress(30);

        final ManagedObjectReference hbrMoveTask = startMoveInHbrServer(jobExecution, replicaDisks, placementByKey);

        jobExecution.onProgress(95);

        // The context carries the replica's old vcId, datastore and folder next to the new
        // settings, so whoever handles the response can tell where the files came from.
        return new StartMoveReplicaDestinationResponse(
                hbrMoveTask.getValue(),
                new ReplicaMoveContext(moveSettings, replicaDisks, replication.replicationPlacement.vcId,
                        replication.replicationPlacement.datastoreId, replication.replicationPlacement.datastoreFolder));
    }

    /**
     * Opens an HBR connection for the whole method, ensures the VM-level target folder exists, and
     * submits one move covering the VM location and the overridden disks; any move failure is
     * logged and rethrown as a converted exception.
     */
    protected ManagedObjectReference startMoveInHbrServer(JobExecution<StartMoveReplicaDestinationResponse> jobExecution, List<ReplicaDiskInfo> replicaDisks, Map<Integer, DiskPlacement> placementByKey) {
        try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            VirtualMachine hbrVm = hbrUtil.vm(hbrConn, replicationId);
            // Touches the execution after each remote call, so it keeps being marked as touched
            // while slow server work runs.
            jobExecution.touch();

            final DatastoreInfo datastore;

            try (VcConnection vcConn = vcConnector.acquire(moveSettings.vcId)) {
                datastore = datastoreHelper.getDatastore(vcConn, moveSettings.datastoreId, datastoreCache);
                // The VM-level folder is created under the general target datastore with the
                // move's storage profile before the move is requested.
                datastoreHelper.ensureDirectoriesExist(vcConn, datastore.withFolder(moveSettings.datastoreFolder), moveSettings.storageProfileId);
            }
            jobExecution.onProgress(33);

            VirtualMachineSpec moveSpec = new VirtualMachineSpec();
            // Keeps the VM's existing identity id and points it at the new datastore's uuid and
            // folder.
            moveSpec.setVirtualMachineIdent(new IdentSpec(hbrVm.getVirtualMachineIdent().id,
                    new HostFilePathLocation(datastore.uuid, moveSettings.datastoreFolder)));
            moveSpec.setReplicatedDisks(buildDiskSpec(jobExecution, replicaDisks, placementByKey));

            ManagedObjectReference moveTaskRef = null;
            try {
                // Any exception from the move call is converted and rethrown, so the method
                // returns only with the reference the server gave back.
                moveTaskRef = hbrVm.move(moveSpec, true);
                jobExecution.touch();
            } catch (Exception e) {
                log.error("Unable to move replica", e);
                throw exceptionConverter.convert(e);
            }

            log.debug("HBR move task: " + moveTaskRef);

            return moveTaskRef;
        }
    }

    /**
     * Builds one DiskSpec per replica disk that has an override, in replicaDisks order, ensuring
     * each disk's folder exists and resolving its raw storage policy first.
     */
    protected DiskSpec[] buildDiskSpec(JobExecution<StartMoveReplicaDestinationResponse> jobExecution,
                                       List<ReplicaDiskInfo> replicaDisks,
                                       Map<Integer, DiskPlacement> placementByKey) {
        final List<DiskSpec> result = new ArrayList<>();

        for (final ReplicaDiskInfo replicaDisk : replicaDisks) {
            // Disks with no entry in placementByKey keep their current location and are left out
            // of the spec.
            if (!placementByKey.containsKey(replicaDisk.diskKey)) {
                continue;
            }

            final DiskPlacement newPlacement = placementByKey.get(replicaDisk.diskKey);

            // The directory created for the disk comes from its path, while the full diskPath is
            // used in the spec location.
            final String newFolder = datastoreHelper.getFolderFromPath(newPlacement.diskPath);

            jobExecution.touch();

            // The profile is resolved from both the disk override and the general move settings,
            // then used for the folder and the raw policy.
            final String storageProfileId = storageHelper.resolveDiskStorageProfileId(newPlacement, moveSettings);

            final DatastoreInfo datastore;

            // A VC connection is acquired and released per disk inside the loop.
            try (VcConnection vcConn = vcConnector.acquire(moveSettings.vcId)) {
                datastore = datastoreHelper.getDatastore(vcConn, newPlacement.datastoreId, datastoreCache);
                jobExecution.touch();
                datastoreHelper.ensureDirectoriesExist(vcConn, datastore.withFolder(newFolder), storageProfileId);
                jobExecution.touch();
            }

            String rawPolicy = pbmService.getRawStoragePolicy(Optional.empty(), moveSettings.vcId, newPlacement.datastoreId, storageProfileId);
            jobExecution.touch();

            // Each disk is identified by its HBR disk id and placed at the new datastore's uuid
            // with the full disk path.
            result.add(new DiskSpec(
                    new IdentSpec(replicaDisk.hbrDiskId, new HostFilePathLocation(datastore.uuid, newPlacement.diskPath)),
                    false, rawPolicy, null, null, null));
        }

        // Yields an empty array when no disk overrides were given.
        return result.toArray(new DiskSpec[0]);
    }

    /**
     * Rejects overrides for disks the replication does not have; e.g. configured keys {2000, 2001}
     * and placement keys {2001, 2005} leave {2005} after removeAll, giving BadUserInput("disks",
     * "2005").
     */
    protected void validateSettings(List<ReplicaDiskInfo> configuredDisks) {
        final Set<Integer> configuredDiskKeys = configuredDisks.stream().map(disk -> disk.diskKey).collect(Collectors.toSet());
        final Set<Integer> placementDiskKeys = moveSettings.disks.stream().map(disk -> disk.diskKey).collect(Collectors.toSet());

        if (!configuredDiskKeys.containsAll(placementDiskKeys)) {
            // placementDiskKeys is a set built just above, so removing from it changes nothing in
            // moveSettings.
            placementDiskKeys.removeAll(configuredDiskKeys);
            final List<String> badDiskKeys = placementDiskKeys.stream().map(key -> String.valueOf(key)).collect(Collectors.toList());
            throw new BadUserInput("disks", String.join(",", badDiskKeys));
        }
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("startMoveReplicaFiles", "replication", replicationId);
    }
}
