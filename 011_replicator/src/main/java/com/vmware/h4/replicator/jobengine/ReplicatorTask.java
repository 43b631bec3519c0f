/*
 * Replicator job-engine task that adds the id of its managing peer to the base task. Each
 * transition method returns a new ReplicatorTask built from the current fields plus the changed
 * ones, and never modifies the receiver, so callers must keep the returned task. managerId,
 * startTime and isAlreadyStarted are carried through every transition unchanged.
 */
package com.vmware.h4.replicator.jobengine;

import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.TaskWarning;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ReplicatorTask<R> extends Task<R> {
   /**
    * Id of the manager peer that owns this task; copied unchanged into every derived task.
    */
   public final UUID managerId;

   public ReplicatorTask(UUID id, String user, WorkflowInfo workflowInfo, UUID managerId, int progress, State state,
         long lastUpdated, long startTime, long endTime, boolean isAlreadyStarted, R result, Exception error,
         List<TaskWarning> warnings) {

      super(id, user, workflowInfo, progress, state, lastUpdated, startTime, endTime,
            isAlreadyStarted, result, error, warnings);
      this.managerId = managerId;
   }

   /**
    * Sets the state to RUNNING with the given progress and stamps lastUpdated with the current
    * time, even if the task had already finished; endTime, result and error are kept.
    */
   public Task<R> withProgress(int progress) {

      return new ReplicatorTask<>(this.id, this.user, this.workflowInfo, this.managerId, progress, State.RUNNING,
            System.currentTimeMillis(), this.startTime, this.endTime, this.isAlreadyStarted,
            this.result, this.error, this.warnings);
   }

   public Task<R> complete(R result) {

      // Completing or failing sets progress to 100, lastUpdated to -1 and endTime to the current time.
      return new ReplicatorTask<>(this.id, this.user, this.workflowInfo, this.managerId, 100,
            State.SUCCEEDED, -1, this.startTime, System.currentTimeMillis(), this.isAlreadyStarted,
            result, this.error, this.warnings);
   }

   public Task<R> fail(Exception error) {

      return new ReplicatorTask<>(this.id, this.user, this.workflowInfo, this.managerId, 100,
            State.FAILED, -1, this.startTime, System.currentTimeMillis(), this.isAlreadyStarted,
            this.result, error, this.warnings);
   }

   /**
    * Keeps progress and state and only refreshes lastUpdated to now.
    */
   public Task<R> touch() {

      return new ReplicatorTask<>(this.id, this.user, this.workflowInfo, this.managerId, this.progress,
            this.state, System.currentTimeMillis(), this.startTime, this.endTime, this.isAlreadyStarted,
            this.result, this.error, this.warnings);
   }

   public Task<R> addWarning(TaskWarning warning) {

      // Copies the warnings into a new list, appends the warning and wraps the copy unmodifiable,
      // so the receiver's list is left as it was; lastUpdated is also set to now.
      List<TaskWarning> warnings = new ArrayList<>(this.warnings);
      warnings.add(warning);

      return new ReplicatorTask<>(this.id, this.user, this.workflowInfo, this.managerId, this.progress,
         this.state, System.currentTimeMillis(), this.startTime, this.endTime, this.isAlreadyStarted,
         this.result, this.error, Collections.unmodifiableList(warnings));
   }
}
