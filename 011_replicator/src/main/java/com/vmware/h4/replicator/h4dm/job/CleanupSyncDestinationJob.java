/*
 * Deletes replicated disks from the destination datastore of a DM replication and clears their
 * progress files, and refuses to run once the replication's recovery is complete. execute loads
 * the replication and resolves its datastore path over one vCenter connection. It then chooses
 * disk names from the repository's disk records. Progress files are removed before any disk
 * deletion starts. Deletions are issued as vCenter tasks over a second connection and awaited by
 * waitVcTasks, whose completion callback either fails the job or drops the deleted disks from the
 * repository.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.model.DatastoreInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.AlreadyRecoveredException;
import com.vmware.h4.replicator.api.exceptions.DiskNotFoundException;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.exception.FailedToDeleteDisksException;
import com.vmware.h4.replicator.h4dm.DestinationDmReplicationRepo;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedChildDiskInfo;
import com.vmware.h4.replicator.h4dm.model.DmReplicatedDiskInfo;
import com.vmware.h4.replicator.replication.util.PathInfo;
import com.vmware.h4.replicator.util.DatastoreHelper;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.h4dm.api.model.VimInfo;
import com.vmware.rest.client.util.CollectionUtil;
import com.vmware.vim.binding.vim.VirtualDiskManager;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Removes not yet synced disks (or all disks) from the destination together with their progress files.
 */
public class CleanupSyncDestinationJob extends BaseDmReplicationJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(CleanupSyncDestinationJob.class);

   @Autowired
   protected DestinationDmReplicationRepo repo;

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected DatastoreHelper datastoreHelper;

   protected final String replicationId;

   /**
    * When true, every base disk is chosen for deletion whatever its synced flag. When false, only
    * unsynced base disks and unsynced children of synced bases are chosen.
    */
   protected final boolean deleteAll;

   public CleanupSyncDestinationJob(String replicationId, boolean deleteAll) {
      this.replicationId = replicationId;
      this.deleteAll = deleteAll;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Clean-up destination from sync for replication {}", replicationId);

      // Admins may address any replication by id; other callers only reach replications belonging
      // to their own manager id.
      DestinationDmReplicationInfo replicationInfo = securityHolder.isAdmin()
            ? repo.getReplicationById(replicationId)
            : repo.getReplication(replicationId, managerId());

      // Once recovery is COMPLETE the job throws before touching anything, reporting the recovery
      // state, vCenter and VM identity.
      if (isRecovered(replicationInfo)) {
         log.warn("Replication {} is already recovered. Nothing to do.", replicationId);
         throw new AlreadyRecoveredException(replicationId, replicationInfo.recoveryInfo.recoveryState.name(),
               replicationInfo.replicationPlacement.vcId, replicationInfo.recoveryInfo.vmId, replicationInfo.recoveryInfo.vmName);
      }

      PathInfo pathInfo;
      // This connection is only used to build the DatastoreInfo and PathInfo, and
      // try-with-resources closes it before the disk records are read.
      try(VcConnection vcConn = vcConnector.acquireMonitoringConnection(replicationInfo.managerId, replicationInfo.replicationPlacement.vcId)){
         DatastoreInfo datastoreInfo = new DatastoreInfo(vcConn, replicationInfo.replicationPlacement.datastoreId, replicationInfo.replicationPlacement.datastoreFolder);
         pathInfo = new PathInfo(datastoreInfo, datastoreHelper.removeLeadingSlash(datastoreInfo.folder));
      }

      jobExecution.onProgress(2);

      // collect disks which are safe to cleanup
      List<DmReplicatedDiskInfo> disks = repo.getReplicatedDisks(replicationId);
      Set<String> disksForCleanup = new HashSet<>();
      Set<String> syncedDiskNames = new HashSet<>();
      // Example with deleteAll false: unsynced base A is chosen whole. Synced base B with children
      // B1 (synced) and B2 (unsynced) yields only B2, and B goes into syncedDiskNames. A synced
      // base with no children is kept and is only recorded as synced.
      for (DmReplicatedDiskInfo baseDisk : disks) {
         boolean hasChildDisks = CollectionUtil.hasElements(baseDisk.childDisks);
         boolean includeAllChildDisks = deleteAll || !baseDisk.isSynced;
         // Either condition chooses the base disk itself, and its children are not added one by
         // one in this branch.
         if (deleteAll || !baseDisk.isSynced) {
            // full sync - we should clean up all disks
            disksForCleanup.add(baseDisk.name);
         } else if(baseDisk.isSynced && hasChildDisks){
            // incremental sync - if there is a child disk the parent disk must not be truncated
            for (DmReplicatedChildDiskInfo childDisk : baseDisk.childDisks) {
               // In this branch the base is synced and deleteAll is off, so includeAllChildDisks
               // is false and only unsynced children qualify.
               if (includeAllChildDisks || !childDisk.isSynced) {
                  disksForCleanup.add(childDisk.name);
               }
               if (childDisk.isSynced) {
                  syncedDiskNames.add(baseDisk.name);
               }
            }
            baseDisk.childDisks.stream()
                    .filter(d -> (includeAllChildDisks || !d.isSynced))
                    .map(d -> d.name).forEach(disksForCleanup::add);
         }
         // syncedDiskNames is only used when nothing is chosen for deletion, to clear the progress
         // files of synced disks.
         if (baseDisk.isSynced) {
            syncedDiskNames.add(baseDisk.name);
         }
      }

      jobExecution.onProgress(20);

      // do cleanup
      String vcId = replicationInfo.replicationPlacement.vcId;
      // With nothing to delete, the progress files of the synced disks are removed instead, and
      // the job ends without starting any vCenter task.
      if(disksForCleanup.isEmpty()) { // short circuit if we have no disks to cleanup
         log.debug("No disks eligible for deletion for replication {}", replicationId);
         removeProgressFiles(vcId, pathInfo, syncedDiskNames);
         return null;
      }
      // Progress files for the chosen disks are removed before any deletion task is started.
      removeProgressFiles(vcId, pathInfo, disksForCleanup);
      // Set when a deletion cannot be started. It is only acted on after the started tasks finish,
      // so those tasks are still awaited.
      boolean fail = false;
      List<ManagedObjectReference> deleteDiskTasks = new ArrayList<>();
      VlsiSettings vlsiSettings;
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(replicationInfo.managerId, vcId)) {
         vlsiSettings = vcConn.getSettings();
         VirtualDiskManager dm = vcConn.createStub(VirtualDiskManager.class, vcConn.getContent().getVirtualDiskManager());
         for (String diskName : disksForCleanup) {
            String diskPath = datastoreHelper.getDatastorePath(pathInfo.datastore.name, pathInfo.datastore.folder, diskName);
            // A missing disk is only a warning and does not fail the job. Any other exception
            // marks the job failed, but the loop carries on with the remaining disks.
            try {
               deleteDiskTasks.add(dm.deleteVirtualDisk(diskPath, pathInfo.datastore.dcRef));
            } catch (FileNotFound e) {
               log.warn("Disk with path {} was not found.", diskPath);
               jobExecution.onWarning(new DiskNotFoundException(diskName), e);
            } catch (Exception e) {
               log.error("Failed to initiate deletion of a disk {}", diskPath, e);
               fail = true;
            }
         }
      }

      if (deleteDiskTasks.isEmpty()) {
         log.debug("No delete disk tasks to monitor for replication {}", replicationId);
      }
      // Copied into a final local so the completion lambda can read it.
      final boolean anyFailed = fail;
      // Tasks are awaited up to 99% progress. The callback then throws if any deletion failed to
      // start; otherwise it removes every chosen name from the repository, including disks
      // reported as not found.
      return waitVcTasks(jobExecution, deleteDiskTasks, 99, vlsiSettings, () -> {
            if (anyFailed) {
               throw new FailedToDeleteDisksException(replicationId);
            } else {
               repo.removeDisks(replicationId, disksForCleanup);
               return null;
            }
         }
      );

   }

   /**
    * addVim registers the vCenter with the data mover to obtain its id, which the progress-file
    * removal under the replication's path needs.
    */
   protected void removeProgressFiles(String vcId, PathInfo pathInfo, Set<String> diskNames){
      VimInfo vimInfo = dataMoverService.addVim(vcId);
      dataMoverService.removeProgressFiles(vcId, vimInfo.id, pathInfo, diskNames);
   }

   /**
    * A replication with no recovery info counts as not recovered; only the COMPLETE state counts
    * as recovered.
    */
   public boolean isRecovered(DestinationDmReplicationInfo replicationInfo) {
      if (replicationInfo.recoveryInfo == null) return false;
      return RecoveryState.COMPLETE == replicationInfo.recoveryInfo.recoveryState;
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("cleanupSyncDestination", "dmReplication", replicationId);
   }
}
