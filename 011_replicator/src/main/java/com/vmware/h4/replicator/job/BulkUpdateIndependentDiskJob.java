/*
 * A suspendable job that turns each per-vm request in a bulk request into its own update child job
 * through the job factory, then forks them all. Each child job gets the vc id, vm id and space
 * requirement from its request. Their results are discarded and the bulk job returns null.
 */
package com.vmware.h4.replicator.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.replication.destination.BulkUpdateIndependentDiskRequest;
import com.vmware.h4.replicator.api.replication.destination.UpdateIndependentDiskRequest;
import com.vmware.h4.replicator.config.JobFactory;
import com.vmware.h4.replicator.replication.SuspendableJob;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spawns one independent disk update job per request in the bulk spec and waits for all of them.
 */
public class BulkUpdateIndependentDiskJob extends SuspendableJob<Void> {
   private static final Logger log = LoggerFactory.getLogger(BulkUpdateIndependentDiskJob.class);

   @Autowired
   protected JobFactory jobFactory;
   protected final BulkUpdateIndependentDiskRequest bulkSpec;

   public BulkUpdateIndependentDiskJob(final BulkUpdateIndependentDiskRequest bulkSpec) {
      this.bulkSpec = bulkSpec;
   }

   @Override
   public Void execute(final JobExecution<Void> jobExecution) {
      final List<Job<Void>> childJobs = bulkSpec.updateSpecs
            .stream()
            .map((UpdateIndependentDiskRequest spec) ->
                jobFactory.mkUpdateIndependentDiskJob(spec.vcId, spec.vmId, spec.spaceRequirement)
            )
            .collect(Collectors.toList());

      // An empty request list returns at once, with no fork and no progress reported.
      if (childJobs.isEmpty()) {
         log.debug("Skipping job execution, there's nothing to update");
         return null;
      }

      // The guard skips the trace call entirely unless trace logging is enabled.
      if (log.isTraceEnabled()) {
         log.trace("Handling request to update independent disks: {}", bulkSpec);
      }

      log.debug("Spawning {} jobs for disk resizing", childJobs.size());
      // The children share the progress range from 1 to 99 percent; the final lambda ignores their
      // results and yields null.
      return fork(jobExecution, 1.0, 99.0, childJobs, null, (__) -> null);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("bulkResizeVmDisk", "inventory", null, true, null);
   }
}
