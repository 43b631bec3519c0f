/*
 * Stops a vCenter replication on the DM engine. The test clean-up step is skipped and goes
 * straight to stopImpl. The manager stop goes through stopDmReplication with the stored manager
 * replication id.
 */
package com.vmware.h4.cloud.h4dm.job;

import com.vmware.h4.cloud.job.vc.VcStopJob;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmVcStopJob extends VcStopJob {
   private static final Logger log = LoggerFactory
         .getLogger(DmVcStopJob.class);

   public DmVcStopJob(String replicationId) {
      super(replicationId, false, false);
   }

   @Override
   protected Void cleanupTest(JobExecution<Void> execution, String owner,
         VmReplication replication) {
      log.debug("Replication {} is H4DM based. Skipping test clean-up...", replicationId);
      return stopImpl(execution, owner, replication);
   }

   @Override
   protected ApiTask<Void> stopH4ReplicationImpl(ManagerClient client) {
      // replicationInfo must already hold the manager replication id when this is called.
      return client.stopDmReplication(replicationInfo.managerReplicationId);
   }
}
