/*
 * Asks one replicator, chosen by id, to apply an h4dm configuration request. It then waits on the
 * replicator's task and returns that task's H4dmInfo unchanged as the job result.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigureH4dmJob extends SuspendableJob implements Job<H4dmInfo> {

   private static final Logger log = LoggerFactory.getLogger(ConfigureH4dmJob.class);

   protected final UUID replicatorId;
   protected final ConfigureH4dmRequest request;

   public ConfigureH4dmJob(UUID replicatorId, ConfigureH4dmRequest request) {
      this.replicatorId = replicatorId;
      this.request = request;
   }

   @Override
   public H4dmInfo execute(JobExecution<H4dmInfo> jobExecution) {
      log.info("Configuring h4dm on replicator {} with {}", replicatorId, request);

      ApiTask<H4dmInfo> rtrTask;

      // The client is released once the task starts, and nextStep then tracks that task against
      // the same replicatorId, with 99 as the progress value.
      try (ReplicatorClient client = replicatorConnector.acquire(replicatorId)) {
         rtrTask = client.configureH4dm(request);
      }

      return nextStep(jobExecution, rtrTask, replicatorId, 99, result -> result);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("configure", "h4dm", null);
   }

}
