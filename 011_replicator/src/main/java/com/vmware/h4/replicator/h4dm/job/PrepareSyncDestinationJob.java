/*
 * Prepares the destination side of a DataMover sync. It makes sure the datastore folders exist,
 * creates the empty disks the sync will write into, registers the vCenter with the data mover and
 * builds destination file locations, which it returns along with the data mover certificate.
 * execute first checks whether disks tagged with the current sync id already exist; if they do,
 * the run is a retry and goes straight to postDiskCreationSetup. Otherwise a cleanup child job
 * runs first, and then prepareEmptyDisks creates base disks for new source disks and child disks
 * for disks already replicated, recording each set under the sync id.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationFileLocation;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationSettings;
import com.vmware.h4.replicator.api.h4dm.exception.CorruptedReplicaDiskHierarchyException;
import com.vmware.h4.replicator.api.h4dm.exception.FailedToDeleteDisksException;
import com.vmware.h4.replicator.api.inventory.DiskInfo;
import com.vmware.h4.replicator.h4dm.DataMoverCertProvider;
import com.vmware.h4.replicator.h4dm.DestinationDmReplicationRepo;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedChildDiskInfo;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedDiskInfo;
import com.vmware.h4.replicator.replication.util.PathInfo;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4dm.api.model.VimInfo;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A dm replication job for setup of destination replication
 */
public class PrepareSyncDestinationJob extends BaseDmReplicationJob<PrepareSyncDestinationResponse> {
    private static final Logger log = LoggerFactory
            .getLogger(PrepareSyncDestinationJob.class);

    @Autowired
    protected DestinationDmReplicationRepo repo;

    @Autowired
    protected StorageHelper storageHelper;

    @Autowired
    protected DataMoverCertProvider dataMoverCertProvider;

    protected final String replicationId;
    protected final PrepareSyncDestinationSettings settings;

    /**
     * Only stores the arguments; placement, disks and DataMover setup all happen in execute.
     */
    public PrepareSyncDestinationJob(String replicationId, PrepareSyncDestinationSettings settings) {
        this.replicationId = replicationId;
        this.settings = settings;
    }

    @Override
    public PrepareSyncDestinationResponse execute(JobExecution<PrepareSyncDestinationResponse> jobExecution) {
        DestinationDmReplicationInfo replicationInfo = this.repo.getReplication(this.replicationId, managerId());
        log.debug("Preparing destination for sync of {}.", this.replicationId);
        // Creates any missing folders for the replication placement and returns the path info used
        // later for both disk creation and destination locations.
        PathInfo pathInfo = this.storageHelper.ensureDatastoreDirectories(
                replicationInfo.replicationPlacement.vcId,
                replicationInfo.replicationPlacement.datastoreId,
                replicationInfo.replicationPlacement.datastoreFolder,
                replicationInfo.replicationPlacement.storageProfileId);
        List<DmReplicatedDiskInfo> replicatedDisks = this.repo.getReplicatedDisks(replicationId);

        // Check if this is a retry of a sync that has prepared the disks already
        List<DmReplicatedDiskInfo> activeSyncBaseDisks = new ArrayList<>();
        List<DmReplicatedChildDiskInfo> activeSyncChildDisks = new ArrayList<>();
        // A disk belongs to the active sync when its own syncId, or a child disk's syncId, equals
        // the requested one; base and child matches are gathered separately.
        for (DmReplicatedDiskInfo d : replicatedDisks) {
            if (d.syncId.equals(settings.syncId)) {
                activeSyncBaseDisks.add(d);
            }
            if (CollectionUtil.hasElements(d.childDisks)) {
                d.childDisks.stream()
                        .filter((cd) -> cd.syncId.equals(settings.syncId))
                        .forEach(activeSyncChildDisks::add);
            }
        }
        // No disk tagged with this sync id means a fresh attempt. The cleanup child job runs
        // first, and disk creation starts only from its success callback.
        if (activeSyncBaseDisks.isEmpty() && activeSyncChildDisks.isEmpty()) {
            return childJob(jobFactory.mkCleanupSyncDestinationJob(replicationId,false), jobExecution,
                    0, 20, e -> {
                        log.error("Sync clean-up for replication {} has failed", replicationId, e);
                        // A failed disk deletion is reported as a corrupted replica disk
                        // hierarchy, ahead of the original error.
                        if (e instanceof FailedToDeleteDisksException) {
                            jobExecution.onFail(new CorruptedReplicaDiskHierarchyException(this.replicationId));
                        }
                        jobExecution.onFail(e);
                    }, res -> prepareEmptyDisks(jobExecution, replicationInfo, pathInfo, replicatedDisks));
        }
        log.info("This is a retry of an active sync {}. Skipping disk creation..", settings.syncId);
        // Retry path: the disks created by the earlier attempt of this sync are reused as-is.
        return postDiskCreationSetup(jobExecution, replicationInfo, pathInfo,
                activeSyncBaseDisks, activeSyncChildDisks);
    }

    protected PrepareSyncDestinationResponse prepareEmptyDisks(
            JobExecution<PrepareSyncDestinationResponse> jobExecution,
            DestinationDmReplicationInfo replicationInfo, PathInfo pathInfo,
            List<DmReplicatedDiskInfo> replicatedDisks) {
        Map<UUID, DmReplicatedDiskInfo> replicatedDisksMap = replicatedDisks.stream()
                .collect(Collectors.toMap(d -> d.uuid, d -> d));
        // true marks a disk that already has a replicated disk and gets a child disk on top of it;
        // false marks a new disk that needs a base vmdk. For example, requested disks A and B with
        // only A replicated give true=[A] and false=[B].
        final Map<Boolean, List<DiskInfo>> newDisksMap =
                settings.disks.stream().collect(Collectors.partitioningBy(
                        d -> replicatedDisksMap.containsKey(d.uuid)));
        final List<DmReplicatedDiskInfo> createdBaseDisks = storageHelper.createVmdks(
                newDisksMap.get(false), pathInfo, replicationInfo.replicationPlacement.vcId,
                replicationInfo.replicationPlacement.storageProfileId, jobExecution, 30);
        // The created disks are stored under the sync id right away; this is what lets a retry of
        // the same sync find them in execute and skip creation.
        repo.addBaseDisks(replicationId, settings.syncId, createdBaseDisks);
        jobExecution.onProgress(35);
        // The existing replicated disk records are passed in so that child creation can reach the
        // disks it builds on.
        final List<DmReplicatedChildDiskInfo> createdChildDisks = this.storageHelper.createChildVmdks(
                newDisksMap.get(true), replicatedDisksMap, pathInfo,
                replicationInfo.replicationPlacement.vcId, jobExecution, 65);
        this.repo.addChildDisks(replicationId, settings.syncId, createdChildDisks);
        jobExecution.onProgress(70);
        log.debug("Successfully created empty vmdks for disks {}", settings.disks);
        return postDiskCreationSetup(
                jobExecution, replicationInfo, pathInfo, createdBaseDisks, createdChildDisks);
    }

    protected PrepareSyncDestinationResponse postDiskCreationSetup(
            JobExecution<PrepareSyncDestinationResponse> jobExecution,
            DestinationDmReplicationInfo replicationInfo, PathInfo pathInfo,
            List<DmReplicatedDiskInfo> createdBaseDisks,
            List<DmReplicatedChildDiskInfo> createdChildDisks) {
        // Registers the placement's vCenter with the DataMover; the returned vim id is needed to
        // create the destination locations.
        final VimInfo vimInfo = this.dataMoverService.addVim(replicationInfo.replicationPlacement.vcId);
        jobExecution.onProgress(75);
        log.debug("Successfully added vim to DataMover {}", vimInfo);
        // Base disks are keyed by their uuid and child disks by their parentId. A later put with
        // the same key replaces the earlier one, so a child entry overrides a base entry with that
        // id.
        final Map<UUID, String> disksMap = new HashMap<>();
        createdBaseDisks.forEach(d -> disksMap.put(d.uuid, d.name));
        createdChildDisks.forEach(cd -> disksMap.put(cd.parentId, cd.name));
        final List<DestinationFileLocation> destinationFileLocations =
                this.dataMoverService.createDestinationLocations(
                        replicationId, replicationInfo.replicationPlacement.vcId, pathInfo, vimInfo.id,
                        disksMap, settings.files);
        log.debug("Successfully added locations for disks {}", destinationFileLocations);
        jobExecution.onProgress(95);
        // Runs after the locations are created, so the vmx name is recorded only once disk and
        // location setup has succeeded.
        updateVmxFileName();
        // The certificate is returned with the locations so the caller receives everything needed
        // to reach this DataMover in one response.
        final String dataMoverCert = this.dataMoverCertProvider.getCert();
        return new PrepareSyncDestinationResponse(dataMoverCert, destinationFileLocations);
    }

    protected void updateVmxFileName() {
        // Picks the first non-blank file name ending in ".vmx", ignoring case, so "VM.VMX"
        // matches. If there is no such file, the stored name is left unchanged.
        this.settings.files.stream()
            .filter(StringUtils::isNotBlank)
            .filter(f -> f.toLowerCase().endsWith(".vmx"))
            .findFirst()
            .ifPresent(vmx -> {
                this.repo.updateVmxFileName(this.replicationId, vmx);
                log.debug("Updated the vmx file name for {} to {}", this.replicationId, vmx);
            });
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("prepareSyncDestination", "dmReplication", this.replicationId);
    }
}
