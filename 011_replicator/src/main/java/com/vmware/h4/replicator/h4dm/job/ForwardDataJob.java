/*
 * Starts the transfer of a replication's changed disks and files to the peer DataMover and records
 * the outcome. execute splits the requested source locations into disks and files. It hands each
 * group to the data mover service together with its slice of the forward task ids stored in the
 * DmSync record. It then waits on all of those tasks through nextStep. Full success deletes the
 * sync record, stores every source disk's change id and sets the replication idle; on failure,
 * change ids are stored only for disks whose tasks succeeded.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationFileLocation;
import com.vmware.h4.replicator.api.h4dm.ForwardDataSettings;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceFileLocation;
import com.vmware.h4.replicator.api.h4dm.VmDiskInfo;
import com.vmware.h4.replicator.api.h4dm.exception.DmSyncNotFoundException;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.config.RuntimeConfig;
import com.vmware.h4.replicator.h4dm.SourceDmReplicationRepo;
import com.vmware.h4.replicator.h4dm.model.DmSourceDiskInfo;
import com.vmware.h4.replicator.h4dm.model.DmSync;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * A job which triggers the forwarding of the changed disks and files to the peer DataMover.
 */
public class ForwardDataJob extends BaseDmReplicationJob<SourceDmReplicationInfo> {
    private static final Logger log = LoggerFactory
            .getLogger(ForwardDataJob.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected SourceDmReplicationRepo repo;

    @Autowired
    protected VcConnector vcConnector;

    /**
     * Passed to nextStep as the wait limit for the forward tasks, read from the
     * h4dm.forward.idle.timeout property.
     */
    @Value("${h4dm.forward.idle.timeout:120000}")
    protected long forwardTaskTimeout; // default forward timeout 2 min

    protected final String replicationId;

    protected final ForwardDataSettings settings;

    /**
     * Only stores the arguments; all repository and data mover work happens in execute.
     */
    public ForwardDataJob(String replicationId, ForwardDataSettings settings) {
        this.replicationId = replicationId;
        this.settings = settings;
    }

    @Override
    public SourceDmReplicationInfo execute(JobExecution<SourceDmReplicationInfo> jobExecution) {
        log.debug("Syncing data for replication {}", replicationId);
        // Check if this is an empty sync
        if (CollectionUtil.isNullOrEmpty(this.settings.sourceLocations)) {
            log.debug("There's nothing to sync for replication {}", replicationId);
            // With no source locations, nothing is forwarded and no DmSync is looked up; the
            // replication just returns to idle.
            return updateReplicationState();
        }
        final SourceDmReplicationInfo replicationInfo =
                this.repo.getReplication(this.replicationId, managerId());
        // partitioningBy always produces both a true (disk) entry and a false (file) entry, so the
        // get(true) and get(false) calls below return lists that may be empty but are never null.
        final Map<Boolean, List<SourceFileLocation>> srcLocationsMap =
                this.settings.sourceLocations.stream()
                .collect(Collectors.partitioningBy(l -> l.isDisk));
        // Destination locations are indexed by the source key they pair with; toMap throws
        // IllegalStateException if two of them share a sourceKey.
        final Map<String, DestinationFileLocation> dstLocationsMap =
                this.settings.destinationLocations.stream()
                .collect(Collectors.toMap(l -> l.sourceKey, l -> l));
        jobExecution.touch();
        // Records the current source disks for the replication and indexes the returned records by
        // UUID string, the form of key forwardDisks passes on as its disk map.
        final Map<String, DmSourceDiskInfo> disksMap =
                this.repo.updateReplicatedDisks(this.replicationId, this.settings.sourceDisks)
                .stream().collect(Collectors.toMap(d -> d.uuid.toString(), d -> d));
        // The sync record holds the forward task ids allocated for this sync; without it the job
        // fails with DmSyncNotFoundException.
        DmSync dmSync = repo.findSyncByReplicationId(replicationId)
                .orElseThrow(() -> new DmSyncNotFoundException(replicationId));
        // Disk forwards take the leading ids of forwardTasks, one per disk location, and files
        // take the trailing ones. With 5 ids, 3 disks and 2 files, the disks get indices 0 to 2
        // and the files get 3 and 4.
        final Map<String, ApiTask<Void>> forwardDiskTasks =
                forwardDisks(dmSync.forwardTasks.subList(0, srcLocationsMap.get(true).size()),
                        srcLocationsMap.get(true), dstLocationsMap, disksMap, replicationInfo.vmId);
        final Map<String, VmDiskInfo> srcDisksMap =
                this.settings.sourceDisks.stream().collect(Collectors.toMap(d -> d.uuid.toString(), d -> d));
        // Maps each disk forward task id back to its source VmDiskInfo, so the failure handler can
        // tell which disks finished.
        final Map<UUID, VmDiskInfo> taskToDiskMap =
                forwardDiskTasks.entrySet().stream().collect(Collectors.toMap(
                        e -> e.getValue().id, e -> srcDisksMap.get(e.getKey())));
        // A disks-only sync forwards no files, even when the settings list file locations.
        if (!dmSync.disksOnly) {
            forwardFiles(
                    dmSync.forwardTasks.subList(dmSync.forwardTasks.size() - srcLocationsMap.get(false).size(),
                            dmSync.forwardTasks.size()),
                    srcLocationsMap.get(false), dstLocationsMap);
        }

        // Waits on every id in forwardTasks with forwardTaskTimeout; postForwardData runs only
        // when all of them succeed.
        return nextStep(jobExecution, dmSync.forwardTasks, forwardTaskTimeout, 99,
                results -> postForwardData(), (succeeded, failed) -> {
                    log.error("Forwarding data failed for Data Mover tasks {}",
                            failed.stream().map(t -> t.id).collect(Collectors.toList()));
                    // Saves change ids only for disks whose tasks succeeded, so each other disk
                    // keeps its previously recorded change id; the job then fails with the first
                    // failed task's error.
                    List<VmDiskInfo> disksForUpdate = succeeded.stream()
                            .filter(t -> taskToDiskMap.containsKey(t.id)).map(
                            t -> taskToDiskMap.get(t.id)).collect(Collectors.toList());
                    updateDiskChangeIds(disksForUpdate);
                    jobExecution.onFail(failed.get(0).getError());
                });
    }

    /**
     * Re-keys the disk source locations from disk path to disk UUID string through
     * settings.sourceDisks, then asks the data mover to forward each disk to the peer under the
     * given task ids. execute reads the returned map by disk UUID string.
     */
    protected Map<String, ApiTask<Void>> forwardDisks(List<UUID> forwardTaskIds,
            List<SourceFileLocation> srcLocations, Map<String, DestinationFileLocation> dstLocationsMap,
            Map<String, DmSourceDiskInfo> srcDisksMap, String vmId) {
        final Map<String, String> diskPathToUuidMap =
                this.settings.sourceDisks.stream()
                .collect(Collectors.toMap(d -> d.diskPath, d -> d.uuid.toString()));
        final Map<String, SourceFileLocation> srcLocationsMap =
                srcLocations.stream()
                .collect(Collectors.toMap(l -> diskPathToUuidMap.get(l.path), l -> l));
        return this.dataMoverService.forwardDisks(
                vmId,
                this.settings.snapshotId,
                this.replicationId,
                peerUrl(this.settings.peerUrl),
                this.settings.peerCert,
                this.settings.peerSni,
                srcLocationsMap,
                dstLocationsMap,
                srcDisksMap,
                forwardTaskIds);
    }

    protected Map<String, ApiTask<Void>> forwardFiles(List<UUID> forwardTaskIds,
            List<SourceFileLocation> srcLocations,
            Map<String, DestinationFileLocation> dstLocationsMap) {
        // File locations are keyed by file name; execute ignores the returned tasks and follows
        // them only through their ids in forwardTasks.
        final Map<String, SourceFileLocation> srcLocationsMap =
                srcLocations.stream().collect(Collectors.toMap(l -> l.fileName, l -> l));
        return this.dataMoverService.forwardFiles(
                this.replicationId,
                peerUrl(this.settings.peerUrl),
                this.settings.peerCert,
                this.settings.peerSni,
                srcLocationsMap,
                dstLocationsMap,
                forwardTaskIds);
    }

    /**
     * Runs after every forward task has succeeded: it drops the sync record, stores the change id
     * of every source disk, then marks the replication idle.
     */
    protected SourceDmReplicationInfo postForwardData() {
        log.info("Successfully forwarded all files for {}", this.replicationId);
        this.repo.deleteSyncByReplicationId(replicationId);
        updateDiskChangeIds(this.settings.sourceDisks);
        return updateReplicationState();
    }

    protected SourceDmReplicationInfo updateReplicationState() {
        return this.repo.updateState(this.replicationId, SourceReplicationState.State.idle);
    }

    protected void updateDiskChangeIds(List<VmDiskInfo> disks) {
        // toMap rejects two disks with the same UUID by throwing IllegalStateException.
        Map<UUID, String> diskToChangeIdMap = disks.stream().collect(Collectors.toMap(d -> d.uuid, d -> d.changeId));
        log.debug("Updating change ids for disks {}", diskToChangeIdMap.keySet());
        this.repo.updateDiskChangeIds(replicationId, diskToChangeIdMap);
    }

    protected String peerUrl(String peerEndpoint) {
        // A configured tunnel endpoint takes priority; the peer's own endpoint is used only when
        // the tunnel endpoint is null.
        return this.runtimeConfig.getTunnelEndpoint() == null ? peerEndpoint
                : this.runtimeConfig.getTunnelEndpoint().toString();
    }

    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("forwardData", "dmReplication", this.replicationId);
    }
}
