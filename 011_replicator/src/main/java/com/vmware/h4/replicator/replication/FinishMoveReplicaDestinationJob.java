/*
 * Finishes moving a destination replica to a new placement, in four steps. First it rebuilds the
 * stored disk records from the new disk placements in the move context and replaces the stored
 * replication placement. Then it clears the moving flag. Next it tries to delete emptied folders
 * on the old datastores through the source vCenter. Finally it polls and returns the current
 * destination state. Errors from the database steps propagate and fail the job, while errors
 * raised inside the folder cleanup's connection block are reported as job warnings instead.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.ReplicaMoveContext;
import com.vmware.h4.replicator.api.exceptions.DatastoreCleanupException;
import com.vmware.h4.replicator.api.exceptions.FolderRemovalException;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.replication.util.StorageHelper;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.util.MonitorBackedTaskHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The constructor only keeps the replication id and move context; the collaborators below are
 * injected by Spring, so the job must be created through the container before execute is called.
 */
public class FinishMoveReplicaDestinationJob implements
        Job<DestinationReplicationState> {
    private static final Logger log = LoggerFactory
            .getLogger(FinishMoveReplicaDestinationJob.class);

    protected final String replicationId;
    /**
     * Read for disksBeforeMove, the new moveSettings (vcId, disk placements), the source datastore
     * id and folder, and sourceVcId; the job never modifies it.
     */
    protected final ReplicaMoveContext context;

    @Autowired
    protected DestinationReplicationRepo replicationRepo;
    @Autowired
    protected DestinationGroupMonitor destinationGroupMonitor;
    @Autowired
    protected VcConnector vcConnector;
    @Autowired
    protected MonitorBackedTaskHelper monitorBackedTaskHelper;
    @Autowired
    protected DatastoreHelper datastoreHelper;
    @Autowired
    protected StorageHelper storageHelper;

    public FinishMoveReplicaDestinationJob(String replicationId,
            ReplicaMoveContext context) {
        this.replicationId = replicationId;
        this.context = context;
    }

    /**
     * Progress is reported at 0, 5, 50 and 95; the final poll result becomes the job result. If
     * two placements in moveSettings.disks share a diskKey, Collectors.toMap throws
     * IllegalStateException before anything is written.
     */
    @Override
    public DestinationReplicationState execute(
            JobExecution<DestinationReplicationState> jobExecution) {
        log.debug("Finishing move of destination replica files {}",
                replicationId);
        jobExecution.onProgress(0);

        // New disk placements indexed by disk key
        Map<Integer, DiskPlacement> placementByKey = context.moveSettings.disks
                .stream()
                .collect(Collectors.toMap(placement -> placement.diskKey,
                        placement -> placement));

        jobExecution.onProgress(5);

        // Must run before the moving flag is cleared, so the stored disks and placement already
        // point at the new location once the replica is no longer marked as moving.
        updateDb(placementByKey);

        jobExecution.onProgress(50);

        // clear the moving flag after the updateDb
        this.replicationRepo.setMovingReplica(replicationId, false);
        // remove old datastore folders, if possible
        removeEmptyDatastoreFolders(jobExecution);

        jobExecution.onProgress(95);
        log.debug("Destination replica files move completed");

        return this.destinationGroupMonitor.pollDestinationState(replicationRepo
                .getDestinationReplicationInfo(replicationId));
    }

    /**
     * Each disk from before the move that has a new placement gets a new record. The record copies
     * every field except vcId (taken from moveSettings), datastoreId and diskPath (taken from the
     * placement) and the storage profile (re-resolved). Disks with no placement are left out of
     * the list. For example, disks with keys 2000 and 2001 and placements only for 2000 produce a
     * single updated record.
     */
    protected void updateDb(Map<Integer, DiskPlacement> placementByKey) {
        List<ReplicaDiskInfo> updatedDisks = new ArrayList<>();
        for (ReplicaDiskInfo disk : this.context.disksBeforeMove) {
            // The lookup comes before the containsKey check, but placement is only used after the
            // check passes.
            DiskPlacement placement = placementByKey.get(disk.diskKey);
            if(!placementByKey.containsKey(disk.diskKey)) {
                //this means that the disk in the source was removed during the move
                continue;
            }

            // The profile is resolved from the new placement and move settings, so it can differ
            // from the disk's previous profile.
            String storageProfileId = this.storageHelper
                    .resolveDiskStorageProfileId(placement, this.context.moveSettings);

            updatedDisks.add(new ReplicaDiskInfo(disk.replicationId,
                    disk.diskId,
                    this.context.moveSettings.vcId,
                    placement.datastoreId,
                    placement.diskPath,
                    disk.isSeedDisk,
                    disk.hbrDiskId,
                    disk.diskKey,
                    disk.capacity,
                    disk.diskType,
                    storageProfileId,
                    disk.isReplicated,
                    disk.cryptoKey));
        }

        //TODO Move disks instead of update
        this.replicationRepo.updateDisks(this.replicationId, updatedDisks);
        // The update function ignores the current placement and replaces it outright with the move
        // settings.
        this.replicationRepo.updateReplicationPlacement(this.replicationId, __ -> this.context.moveSettings);
    }

    /**
     * Blocks until the vCenter datastore search task finishes and returns its results.
     * jobExecution.touch is passed as the helper's periodic callback while it waits. Both a failed
     * task and an interrupted wait end in DatastoreCleanupException, so callers get either results
     * or an exception.
     */
    private DatastoreBrowser.SearchResults getSearchResults(
            JobExecution<DestinationReplicationState> jobExecution,
            String replicationId, VlsiSettings vcConnSettings, ManagedObjectReference searchTask) {
        DatastoreBrowser.SearchResults searchResults;
        try {
            searchResults = (DatastoreBrowser.SearchResults)
                    monitorBackedTaskHelper.awaitSuccess(searchTask, vcConnSettings,
                            failure -> {
                                throw new DatastoreCleanupException(
                                        replicationId);
                            },
                            () -> {
                                jobExecution.touch();
                            });
        } catch (InterruptedException e) {
            log.error("Caught exception while waiting for datastore search task", e);
            throw new DatastoreCleanupException(
                    replicationId);
        }
        return searchResults;
    }

    /**
     * Folders are grouped per datastore id in depth order, built from the disks before the move
     * plus the source placement folder. The grouping runs outside the try block, so an exception
     * from it propagates instead of becoming a warning. Inside the block, the source vCenter
     * connection stays open while the helper runs the four callbacks below.
     */
    protected void removeEmptyDatastoreFolders(
            JobExecution<DestinationReplicationState> jobExecution) {
        Map<String, TreeSet<String>> dsId2dsFolders =
                this.datastoreHelper.orderFoldersByDepth(
                        this.context.disksBeforeMove,
                        this.context.sourcePlacementDatastoreId,
                        this.context.sourcePlacementDatastoreFolder);

        try (VcConnection vcConn =
                this.vcConnector.acquireLatest(this.context.sourceVcId)) {
            // A failed search throws from getSearchResults. If the helper does not catch it, it
            // lands in the outer catch and becomes one DatastoreCleanupException warning.
            Function<ManagedObjectReference, DatastoreBrowser.SearchResults> dsSearchTaskWaiter =
                    searchTask -> getSearchResults(jobExecution,
                            this.replicationId,
                            vcConn.getSettings(),
                            searchTask);

            // A failed or interrupted delete becomes a FolderRemovalException warning for that
            // path and is never rethrown from this callback.
            BiConsumer<ManagedObjectReference, String> deleteTaskWaiter =
                    (deleteTask, dsPath) -> {
                        try {
                            monitorBackedTaskHelper.awaitSuccess(deleteTask,
                                    vcConn.getSettings(),
                                    failure -> {
                                        log.warn("Failed to delete '{}' because of", dsPath, failure);
                                        jobExecution.onWarning(new FolderRemovalException(dsPath), null);
                                    },
                                    () -> {
                                        jobExecution.touch();
                                    });
                        } catch (InterruptedException e) {
                            log.error("Caught exception while waiting for delete " +
                                    "datastore file task '{}'", dsPath, e);
                            jobExecution.onWarning(new FolderRemovalException(dsPath), null);
                        }
                    };

            // Failures the helper reports per path are recorded as warnings for that path; the
            // exception itself is not passed on.
            BiConsumer<String, Exception> onFailedToDeleteDsPath = (dsPath, e) -> {
                         jobExecution.onWarning(
                            new FolderRemovalException(dsPath), null);
                    };

            // Reported per datastore id; the warning carries only the replication id, not the
            // datastore.
            Runnable onFailedToDeletePathsForDsId = () -> {
                        jobExecution.onWarning(
                            new DatastoreCleanupException(
                                this.replicationId), null);
                    };

            // The callbacks read vcConn.getSettings(), so they are only usable while this
            // try-with-resources connection is still open.
            this.datastoreHelper.removeEmptyDatastoreFolders(vcConn,
                    dsId2dsFolders,
                    dsSearchTaskWaiter,
                    deleteTaskWaiter,
                    onFailedToDeleteDsPath,
                    onFailedToDeletePathsForDsId);
        } catch (Exception e) {
            // Any exception in the cleanup, including failure to acquire the connection, ends here
            // and is downgraded to a single warning, so the move still completes.
            log.warn("Failed to cleanup datastore paths {}",
                    dsId2dsFolders.toString(),
                    e);
            jobExecution.onWarning(new DatastoreCleanupException(
                    replicationId), null);
        }
    }

    /**
     * The workflow is keyed by the replication id under the "replication" category.
     */
    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("finishMoveReplicaFiles",
                "replication",
                replicationId);
    }
}
