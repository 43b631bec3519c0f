/*
 * Cancels an active HBR move task on a replication's group if one exists. It waits for the task to
 * end, records a warning if the task still succeeded, and clears the moving-replica flag. Whether
 * or not a task was found, the job returns freshly polled destination state.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.exceptions.CancelledTaskCompletedException;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.monitoring.hbr.DestinationGroupMonitor;
import com.vmware.h4.replicator.repo.DestinationReplicationRepo;
import com.vmware.h4.replicator.util.HbrConnector;
import com.vmware.h4.replicator.util.HbrTaskFinder;
import com.vmware.h4.replicator.util.HbrTaskPoller;
import com.vmware.h4.replicator.util.HbrUtil;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;
import com.vmware.vim.binding.hbr.replica.Task;
import com.vmware.vim.binding.hbr.replica.TaskInfo;
import com.vmware.vim.binding.hbr.replica.fault.InvalidState;
import com.vmware.vlsi.client.VlsiConnection;
import com.vmware.vlsi.util.MoRef;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CancelMoveReplicaDestinationJob implements Job<DestinationReplicationState> {
   private static final Logger log = LoggerFactory.getLogger(CancelMoveReplicaDestinationJob.class);
   /**
    * 60 × 60 × 1000 = 3,600,000 milliseconds, one hour.
    */
   private static final long TASK_CANCEL_TIMEOUT = 60 * 60 * 1000;

   @Autowired
   protected HbrConnector hbrConnector;

   @Autowired
   protected HbrTaskFinder taskFinder;

   @Autowired
   protected HbrUtil hbrUtil;

   @Autowired
   protected HbrTaskPoller taskPoller;

   @Autowired
   protected DestinationReplicationRepo replicationRepo;

   @Autowired
   protected DestinationGroupMonitor destinationGroupMonitor;

   // Initialized in the ctor.
   protected final String replicationId;

   public CancelMoveReplicaDestinationJob(String replicationId) {
      super();
      this.replicationId = replicationId;
   }

   @Override
   public DestinationReplicationState execute(JobExecution<DestinationReplicationState> jobExecution) {
      log.debug("Searching for active move task for replication {}", replicationId);
      // The group MoRef is derived from the replication id, so only a move task on that group is
      // found.
      Optional<String> moveTaskMoId = taskFinder
            .findActiveMoveTask(new MoRef(ReplicationGroup.class, hbrUtil.groupMoValue(replicationId)));
      if (moveTaskMoId.isPresent()) {
         log.debug("Found active move task: {}", moveTaskMoId.get());
         try (VlsiConnection hbrConn = hbrConnector.acquire()) {
            Task moveTask = (Task) hbrConn.createStub(Task.class, new MoRef(Task.class, moveTaskMoId.get()));
            // Cancel is only a request, so the task may still finish normally; the poll below
            // reports its real outcome.
            moveTask.cancel();
            log.debug("Cancelled move task: {}", moveTask._getRef());
            // The progress listener maps the task's progress onto the job up to 95.
            TaskInfo taskInfo = taskPoller.waitForTask(moveTask._getRef(), 100, TASK_CANCEL_TIMEOUT, hbrConn,
                  HbrTaskPoller.progressingUpdateListener(jobExecution, 95));
            jobExecution.onProgress(95);
            // Warn if the task completed successfully despite the cancel request
            if (taskInfo.state == TaskInfo.State.success) {
               jobExecution.onWarning(new TaskWarning(new CancelledTaskCompletedException(), null));
            }
            // A task that did not end canceled is only logged; the moving flag is cleared below
            // regardless.
            if (!taskInfo.canceled) {
               log.warn("Attempt to cancel task {} was unsuccessful", moveTask._getRef());
            }
            // This line is reached only when cancel and wait did not throw InvalidState; otherwise
            // the flag is left as it was.
            replicationRepo.setMovingReplica(replicationId, false);
         } catch (InvalidState e) {
            // Only InvalidState is swallowed; other exceptions propagate after the HBR connection
            // is closed.
            log.debug("Unable to cancel move task. Perhaps it's already done");
         }
      }
      return destinationGroupMonitor
            .pollDestinationState(replicationRepo.getDestinationReplicationInfo(replicationId));
   }

   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("cancelMoveReplicaFiles", "replication", replicationId);
   }
}
