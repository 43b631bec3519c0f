/*
 * Stops a vApp replication by forking one stop job per child VM replication visible to the caller.
 * Each child's job is chosen by two tests: whether it is a vCenter replication, and whether it is
 * DM-based. With no children, the empty vApp replication is deleted and its source vApp is
 * untagged when a replication record was found. The job's result is always null.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Stops the child VM replications of a vApp replication.</p>
 */
public class VappStopJob extends C4BaseVappReplicationJob implements Job<Void> {

   private static final Logger log = LoggerFactory.getLogger(VappStopJob.class);

   @Autowired
   protected VmReplicationRepo vmReplicationRepo;

   @Autowired
   protected JobFactory jobFactory;

   public VappStopJob(String replicationId) {
      super(replicationId);
   }

   @Override
   public Void execute(JobExecution<Void> context) {
      log.debug("Stopping vApp replication: {}", replicationId);

      context.onProgress(0);

      List<VmReplication> replications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());

      List<Job<Void>> childJobs = replications.stream()
            .map(vmRepl -> {
               // The two tests give four combinations, each mapped to its own stop job.
               boolean isC2V = vmReplicationRepo.isVcenterReplication(vmRepl.id);
               boolean isDmBased = dmReplicationHelper.isDmBased(vmRepl);
               if (isC2V) {
                  return isDmBased ? jobFactory.mkStopDmVcReplicationJob(vmRepl.id) : jobFactory.mkStopVcReplicationJob(vmRepl.id);
               }

               return isDmBased ? jobFactory.mkDmVmStopJob(vmRepl.id) : jobFactory.mkStopVmReplicationJob(vmRepl.id, false);
            })
            .collect(Collectors.toList());

      if (childJobs.isEmpty()) {
         log.warn("vApp doesn't exist or has no children: {}", replicationId);
         // The source vApp id and site are read before the delete call. Untagging is skipped when
         // no vApp replication record exists.
         Optional<VappReplication> vAppRepl = vappReplicationRepo.findById(replicationId);
         String vappId = null;
         String vappSite = null;
         if (vAppRepl.isPresent()) {
            vappId = vAppRepl.get().source.vappId;
            vappSite = vAppRepl.get().source.site;
         }
         deleteVappReplicationIfEmpty(replicationId);
         if (vappId != null) {
            untagSourceVapp(context, vappId, vappSite);
         }
         return null;
      }

      // Children share progress 10 to 99, and their results are discarded.
      return fork(context, 10, 99, childJobs, (vappId) -> null);
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("stop", "vappReplication", replicationId);
   }

   /**
    * Any failure to acquire the peer or untag is only logged, so the stop job still returns
    * normally.
    */
   protected void untagSourceVapp(JobExecution<Void> jobExecution, String vcdVappId, String site) {
      try (PeerClient cloud = peerConnector.acquire(site)) {
         cloud.tagVapp(vcdVappId, false);
      } catch (Exception e) {
         log.warn("Unable to untag VApp", e);
      }
   }
}
