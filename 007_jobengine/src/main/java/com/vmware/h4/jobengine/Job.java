package com.vmware.h4.jobengine;

import java.util.Collections;
import java.util.Set;

@FunctionalInterface
public interface Job<R> {

   /**
    * Runs one pass. Throwing SuspendExecution ends the pass without completing the task; any other
    * Exception fails it.
    */
   R execute(JobExecution<R> execution);

   /**
    * Describes what kind of work this job performs; UNKNOWN by default.
    */
   public default WorkflowInfo getWorkflowInfo() {
      return WorkflowInfo.UNKNOWN;
   }

   /**
    * Throttling buckets that limit this job, handled by
    * {@link JobEngine#throttler}. None by default.
    */
   public default Set<String> getThrottlingBuckets() {
      return Collections.emptySet();
   }
}
