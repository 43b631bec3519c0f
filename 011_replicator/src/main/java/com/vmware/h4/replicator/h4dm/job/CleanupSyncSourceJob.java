/*
 * Cleans up the source side of a DM replication. It cancels the pending data mover tasks of the
 * replication's sync, deletes the sync record, and then removes each snapshot of the source VM
 * whose name starts with the replication id. processSnapshotTree walks each root snapshot tree
 * depth first. It calls deleteSnapshot on each match and passes the returned vCenter task to a
 * collector, which fills the list that execute then hands to waitVcTasks. A snapshot whose removal
 * cannot start is reported as a warning and skipped, so the walk goes on.
 */
package com.vmware.h4.replicator.h4dm.job;

import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.exception.FailedToDeleteSnapshotException;
import com.vmware.h4.replicator.h4dm.SourceDmReplicationRepo;
import com.vmware.h4.replicator.h4dm.model.DmSync;
import com.vmware.h4.replicator.vc.VcConnector;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.Snapshot;
import com.vmware.vim.binding.vim.vm.SnapshotInfo;
import com.vmware.vim.binding.vim.vm.SnapshotTree;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vlsi.client.VlsiSettings;
import com.vmware.vlsi.client.vc.VcConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Removes all snapshots created by h4.<br/>
 * They are identified by the replication id at the start of the snapshot name.
 */
public class CleanupSyncSourceJob extends BaseDmReplicationJob<Void> {

   private static final Logger log = LoggerFactory.getLogger(CleanupSyncSourceJob.class);

   @Autowired
   protected VcConnector vcConnector;

   @Autowired
   protected SourceDmReplicationRepo repo;

   /**
    * Passed as the consolidate argument of each snapshot removal, and true when the property is
    * absent.
    */
   @Value("${dm.snapshot.consolidate:true}")
   protected boolean consolidate;

   protected final String replicationId;

   public CleanupSyncSourceJob(String replicationId) {
      this.replicationId = replicationId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      log.debug("Clean-up source from sync for replication {}", replicationId);
      // Admins may address any replication by id; other callers only reach replications belonging
      // to their own manager id.
      SourceDmReplicationInfo replicationInfo = securityHolder.isAdmin()
            ? repo.getReplicationById(replicationId)
            : repo.getReplication(replicationId, managerId());

      Optional<DmSync> sync = repo.findSyncByReplicationId(replicationId);
      // Data mover tasks are cancelled before the sync record is deleted. Without a sync this step
      // is skipped.
      if(sync.isPresent()){
         cancelDataMoverTasks(jobExecution, sync.get().forwardTasks);
         repo.deleteSyncByReplicationId(replicationId);
         log.debug("Deleted sync {} for replication {}. Cancelling Data Mover tasks {}", sync.get().id, replicationId, sync.get().forwardTasks);
      }

      jobExecution.onProgress(20);

      List<ManagedObjectReference> removeSnapshotTasks = new ArrayList<>();
      VlsiSettings vlsiSettings;
      try (VcConnection vcConn = vcConnector.acquireMonitoringConnection(replicationInfo.managerId, replicationInfo.vcId)) {
         vlsiSettings = vcConn.getSettings();
         VirtualMachine vm = vcConn.createStub(VirtualMachine.class, replicationInfo.vmId);

         SnapshotInfo snapshotInfo = vm.getSnapshot();
         // getSnapshot returns null when the VM has no snapshots, and then no task is collected.
         if (snapshotInfo != null) {
            SnapshotTree[] snapshotTrees = snapshotInfo.getRootSnapshotList();
            for (SnapshotTree st : snapshotTrees) {
               processSnapshotTree(jobExecution, vcConn, st, removeSnapshotTasks::add);
            }
         }
      }

      jobExecution.onProgress(49);

      // With no matching snapshots there is nothing to await, so the job returns without calling
      // waitVcTasks.
      if(removeSnapshotTasks.isEmpty()){
         log.debug("There are no snapshots created by us for vm {} ({})", replicationInfo.vmId, replicationId);
         return null;
      }

      // The completion callback has no further work, so the job yields null once all removal tasks
      // finish.
      return waitVcTasks(jobExecution, removeSnapshotTasks, 99, vlsiSettings, () -> null);
   }

   protected void processSnapshotTree(JobExecution<Void> jobExecution, VcConnection vcConn, SnapshotTree tree, Consumer<ManagedObjectReference> taskCollector) {
      // A matching snapshot is removed without its children, since remove's first argument is
      // false. The walk still visits those children and removes any that match.
      if (isCreatedByH4(tree.getName())) {
         ManagedObjectReference taskId = deleteSnapshot(jobExecution, vcConn, tree.getSnapshot().getValue());
         if(taskId != null) {
            taskCollector.accept(taskId);
         }
      }
      // Called for every node visited, matching or not, so a long walk keeps signalling activity
      // to the job engine.
      jobExecution.touch();
      // recursively process child snapshots
      SnapshotTree[] childSnapshotTrees = tree.getChildSnapshotList();

      if (childSnapshotTrees != null) {
         for (SnapshotTree cst : childSnapshotTrees) {
            processSnapshotTree(jobExecution, vcConn, cst, taskCollector);
         }
      }
   }

   /**
    * Example with replication id r1: any name beginning with r1 matches, including one starting
    * with a longer id such as r10. Blank or null names never match.
    */
   protected boolean isCreatedByH4(String snapshotName) {
      if (StringUtils.isBlank(snapshotName)) return false;
      return snapshotName.startsWith(replicationId);
   }

   /**
    * Returns the vCenter task of the removal, or null on any exception, so the caller collects
    * nothing for that snapshot.
    */
   protected ManagedObjectReference deleteSnapshot(JobExecution<Void> jobExecution, VcConnection vcConn, String snapshotId) {
      // a failed removal is reported as a warning and the cleanup continues
      try {
         Snapshot snapshot = vcConn.createStub(Snapshot.class, snapshotId);
         return snapshot.remove(false, consolidate);
      } catch (Exception e) {
         log.warn("Cannot delete snapshot {}", snapshotId, e);
         jobExecution.onWarning(new FailedToDeleteSnapshotException(snapshotId), e);
         return null;
      }
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("cleanupSyncSource", "dmReplication", replicationId);
   }
}
