/*
 * Redistributes the replications of one site across that site's replicators. execute loads the
 * replicators visible to the current owner. It lets the balancing service compute moves first for
 * source sides and then for destination sides, each as a map from replication id to target
 * replicator id. It then works through them as a chain of switch-replicator child jobs, all source
 * moves before any destination move. A failed move is reported as a warning and the chain
 * continues with the next one, so one failure does not stop the rest.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.SwitchReplicatorSettings;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.job.SuspendableJob;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicationBalancingService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RebalanceReplicationsJob extends SuspendableJob implements Job<Void> {

   private static final Logger log = LoggerFactory.getLogger(RebalanceReplicationsJob.class);

   @Autowired
   protected ReplicationBalancingService balancingService;
   @Autowired
   protected ReplicationRepo replicationRepo;
   @Autowired
   protected ReplicatorRepo replicatorRepo;
   @Autowired
   protected JobFactory jobFactory;

   protected final String site;

   public RebalanceReplicationsJob(String site) {
      this.site = site;
   }

   @Override
   public Void execute(JobExecution<Void> jobExecution) {
      jobExecution.onProgress(1);

      List<ReplicatorInfo> replicators = replicatorRepo.findByOwnerAndSite(
            currentOwner(), site, securityHolder.isReadWriteAdmin());

      log.debug("{}", replicators);

      // With zero or one replicator there is nowhere to move replications, so the job ends with a
      // null result without computing any moves.
      if (replicators.size() <= 1) {
         log.warn("The site {} needs two or more replicators for rebalance to work.", site);
         return null;
      }

      jobExecution.onProgress(2);
      // The balancing service receives the replicator ids and a callback that lists each
      // replicator's replication ids; the destination pass below does the same with
      // destination-side ids.
      Map<String, UUID> sourceMoves = balancingService.rebalance(
            replicators.stream().map(r -> r.id).collect(Collectors.toList()),
            this::getSourceReplicationIds);
      log.debug("Moving {} source replications", sourceMoves.size());

      jobExecution.onProgress(3);
      Map<String, UUID> destMoves = balancingService.rebalance(
            replicators.stream().map(r -> r.id).collect(Collectors.toList()),
            this::getDestinationReplicationIds);
      log.debug("Moving {} destination replications", destMoves.size());

      jobExecution.onProgress(4);
      final int totalMoves = sourceMoves.size() + destMoves.size();
      // Moves share the range after progress 4 in equal float steps. For example, 3 source and 2
      // destination moves give a step of 95/5 = 19, so the moves run at progress 4, 23, 42, 61 and
      // 80. With no moves, the float division yields Infinity rather than throwing, and that value
      // is never used because both maps are empty.
      return sourceMoves(jobExecution, 4, (float) 95 / totalMoves, sourceMoves, destMoves);
   }

   protected List<String> getSourceReplicationIds(UUID rtrId) {
      return replicationRepo.findBySourceReplicator(rtrId).stream().map(r -> r.id).collect(Collectors.toList());
   }

   protected List<String> getDestinationReplicationIds(UUID rtrId) {
      return replicationRepo.findByDestinationReplicator(rtrId).stream().map(r -> r.id).collect(Collectors.toList());
   }

   protected Void sourceMoves(JobExecution<Void> jobExecution, float progress, float step,
                                 Map<String, UUID> sourceMoves, Map<String, UUID> destMoves) {
      // Each call takes one entry and removes it through the iterator, so the map shrinks by one
      // per recursion and ends empty. The maps returned by the balancing service must therefore
      // support removal.
      Iterator<Map.Entry<String, UUID>> it = sourceMoves.entrySet().iterator();

      if (!it.hasNext()) {
         // Once the source map is exhausted, the current progress and step carry on into the
         // destination moves.
         return destMoves(jobExecution, progress, step, destMoves);
      }

      Map.Entry<String, UUID> entry = it.next();
      it.remove();

      log.debug("Moving source replication {} to replicator {}", entry.getKey(), entry.getValue());

      Job<ReplicationInfo> switchJob = jobFactory.mkSwitchSourceReplicatorJob(
            entry.getKey(), new SwitchReplicatorSettings(entry.getValue()));

      // Start and end progress are both the rounded current value; for example, 23.0 rounds to 23.
      return childJob(switchJob, jobExecution, Math.round(progress), Math.round(progress),
            e -> {
               log.warn("Source move failure for replication " + entry.getKey() + " to replicator " + entry.getValue(), e);
               jobExecution.onWarning(e, null);
               jobEngine.resume(jobExecution, je ->
                     sourceMoves(jobExecution, progress + step, step, sourceMoves, destMoves));
            },
            result -> {
               log.debug("Successfully moved source replication {} to rtr {}", entry.getKey(), entry.getValue());
               return sourceMoves(jobExecution, progress + step, step, sourceMoves, destMoves);
            });
   }

   protected Void destMoves(JobExecution<Void> jobExecution, float progress, float step, Map<String, UUID> destMoves) {
      Iterator<Map.Entry<String, UUID>> it = destMoves.entrySet().iterator();

      if (!it.hasNext()) {
         // All destination moves are done, so the chain ends with a null job result.
         return null;
      }

      Map.Entry<String, UUID> entry = it.next();
      it.remove();

      log.debug("Moving dest replication {} to replicator {}", entry.getKey(), entry.getValue());

      Job<ReplicationInfo> switchJob = jobFactory.mkSwitchDestinationReplicatorJob(
            entry.getKey(), new SwitchReplicatorSettings(entry.getValue()));

      // Same pattern as the source moves: one child switch job per entry, with a failure turned
      // into a warning before the chain continues.
      return childJob(switchJob, jobExecution, Math.round(progress), Math.round(progress),
            e -> {
               log.warn("Destination move failure for replication " + entry.getKey() + " to replicator " + entry.getValue(), e);
               jobExecution.onWarning(e, null);
               jobEngine.resume(jobExecution, je ->
                     destMoves(jobExecution, progress + step, step, destMoves));
            },
            result -> {
               log.debug("Successfully moved destination replication {} to rtr {}", entry.getKey(), entry.getValue());
               return destMoves(jobExecution, progress + step, step, destMoves);
            });
   }

   @Override
   public WorkflowInfo getWorkflowInfo() {
      return new WorkflowInfo("rebalanceReplications", "site", site);
   }
}
