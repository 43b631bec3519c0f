/*
 * Stops the offline sync of one replication as a job: execute takes a lock on the replication id
 * and runs onLock under it. onLock cancels pending syncs, asks the source replicator to stop the
 * offline sync, saves the source state it returns and re-reads the replication to return it. The
 * lock outlives execute and is released only in onCompleted, when the job engine reports the task
 * finished.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.replication.sync.SyncManager;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StopOfflineSyncJob extends BaseReplicationJob implements Job<ReplicationInfo>,
      JobListener<ReplicationInfo> {

   private static final Logger log = LoggerFactory.getLogger(StopOfflineSyncJob.class);

   /**
    * Only its id and source replicator id are read; the job's result is re-read from the
    * repository, not taken from this object.
    */
   private final ReplicationInfo replicationInfo;

   @Autowired
   protected ReplicatorConnector replicatorConnector;

   @Autowired
   protected SourceStateRepo sourceStateRepo;

   @Autowired
   protected SyncManager syncManager;

   public StopOfflineSyncJob(ReplicationInfo replicationInfo) {
      this.replicationInfo = replicationInfo;
   }

   @Override
   public ReplicationInfo execute(JobExecution<ReplicationInfo> jobExecution) {
      // The lambda ignores its argument and runs onLock with the outer execution; the lock taken
      // here stays held until onCompleted.
      return lock(replicationInfo.id, jobExecution, unused -> onLock(jobExecution));
   }

   protected ReplicationInfo onLock(JobExecution<ReplicationInfo> jobExecution) {
      /*
       * Cancel any outstanding syncs prior to stopping the offline sync operation on the
       * source.
       */
      syncManager.cancelOutstandingSyncs(replicationInfo.id);

      ReplicatorInfo sourceReplicator =
            findReplicator(replicationInfo.settings.sourceLocation.replicatorId);

      // Try-with-resources closes the client even when stopOfflineSync or the repository read
      // throws.
      try (ReplicatorClient client = replicatorConnector.acquire(sourceReplicator)) {
         /*
          * Execute the stop command.
          */
         SourceReplicationState sourceState =
               client.stopOfflineSync(currentOwner(), replicationInfo.id);

         log.debug("Source::stopOfflineSync returned {} for replication {}", sourceState,
               replicationInfo.id);

         // The state the replicator returns is saved under the source replicator's id so the
         // manager's stored state follows the stop.
         sourceStateRepo.update(sourceReplicator.id, Collections.singletonList(sourceState));

         /*
          * Return the latest updated replication.
          */
         return replicationRepo.getReplication(replicationInfo.id, currentOwner())
               .orElseThrow(() -> new ReplicationNotFoundException(replicationInfo.id));
      }
   }

   @Override
   public void onCompleted(Task<ReplicationInfo> completedTask) {
      // Pairs with the lock taken in execute.
      releaseLock();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("stopOfflineSync", "replication", replicationInfo.id);
   }
}
