/*
 * Removes one named instance from a replication on its destination replicator. execute resolves
 * the destination replicator and takes the replication lock. pruneInstance then submits the prune
 * request and waits on that task, and finishJob logs success and returns a null result.
 * onCompleted releases the lock.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Job} implementation for pruning the instance from the replication.
 */
public class PruneInstanceJob extends BaseReplicationJob implements Job<Void>, JobListener<Void> {

   private static Logger log = LoggerFactory.getLogger(PruneInstanceJob.class);

   protected final ReplicationInfo replication;
   protected final String instanceId;

   public PruneInstanceJob(ReplicationInfo replication, String instanceId) {
      this.replication = replication;
      this.instanceId = instanceId;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      jobExecution.onProgress(0);

      log.debug("Pruning instance {} of replication {}", instanceId, replication.id);
      // The destination replicator is resolved before the lock is requested, so this lookup runs
      // outside the locked section.
      ReplicatorInfo destination = findReplicator(replication.settings.destinationLocation.replicatorId);

      return lock(replication.id, jobExecution, unused -> pruneInstance(jobExecution, destination));
   }

   /**
    * Prune instance of the replication.
    */
   public Void pruneInstance(JobExecution<Void> jobExecution, ReplicatorInfo destination) {
      final ApiTask<Void> pruneInstanceTask;
      // The client is closed when the try block exits, before nextStep waits on the returned task.
      try (ReplicatorClient client = replicatorConnector.acquire(destination)) {
         pruneInstanceTask = client.pruneInstance(currentOwner(), replication.id, instanceId);
      }

      // The prune task yields Void, so its result is ignored and the job ends through finishJob.
      return nextStep(jobExecution, pruneInstanceTask, destination.id, 100, result ->
            finishJob());
   }

   protected Void finishJob() {
      log.info("Successfully pruned instance {} of replication {}", instanceId, replication.id);
      return null;
   }

   @Override
   public void onCompleted(Task<Void> completedTask) {
      // Releases the replication lock taken in execute.
      releaseLock();
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("pruneInstance", "replication", replication.id);
   }
}
