/*
 * Stops a VM replication on the DM engine. Test clean-up is skipped by calling nextStep directly,
 * and the manager stop goes through stopDmReplication with the stored manager replication id.
 */
package com.vmware.h4.cloud.h4dm.job;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.job.VmStopJob;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmVmStopJob extends VmStopJob {
   private static final Logger log = LoggerFactory
         .getLogger(DmVmStopJob.class);

   public DmVmStopJob(String replicationId) {
      super(replicationId, false, false);
   }

   @Override
   protected Void cleanupTest(
         JobExecution<Void> jobExecution,
         Function<List<SingleVmReplicationInfo>, Void> nextStep) {
      log.debug("Replication {} is H4DM based. Skipping test clean-up...", replicationId);
      // null is passed where a list of test results is expected, so the step given here must
      // accept null.
      return nextStep.apply(null);
   }

   @Override
   protected ApiTask<Void> stopH4ReplicationImpl(ManagerClient client) {
      // replicationInfo must already hold the manager replication id when this is called.
      return client.stopDmReplication(replicationInfo.managerReplicationId);
   }
}
