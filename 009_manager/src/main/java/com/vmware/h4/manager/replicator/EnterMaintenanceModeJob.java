/*
 * Puts a replicator into maintenance mode and moves its replications onto other online replicators
 * of the same owner and site. Under the lock, onLock sets the flag, optionally tells peer
 * managers, and forks switch jobs for replications not touched by any running task.
 * waitRunningTasks then waits for those running tasks and switches whatever still uses the
 * replicator. Each phase hands over to the next through a Supplier, and the chain always ends in
 * waitPeerTasks. Progress goes 10, 15, then up to 40, 65, 90 and 99, and a job failure clears the
 * maintenance flag again.
 */
package com.vmware.h4.manager.replicator;

import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.task.H4ApiTaskToTaskConverter;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.ReplicatorInMaintenanceModeException;
import com.vmware.h4.manager.api.exceptions.UnableToPutReplicatorInMaintenanceModeException;
import com.vmware.h4.manager.api.exceptions.UnableToSwitchReplicatorForReplicationsException;
import com.vmware.h4.manager.api.model.H4ApiTask;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.model.ReplicatorStats;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.SwitchReplicatorSettings;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.jobengine.ManagerTaskRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.task.rest.client.TaskMonitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public class EnterMaintenanceModeJob extends BaseMaintenanceModJob {

    private static final Logger log = LoggerFactory.getLogger(EnterMaintenanceModeJob.class);

    @Autowired
    protected ReplicationRepo replicationRepo;
    @Autowired
    protected JobFactory jobFactory;
    @Autowired
    protected ManagerTaskRepo<?> taskRepo;

    public EnterMaintenanceModeJob(UUID replicatorId) {
        super(replicatorId);
    }

    @Override
    protected ReplicatorInfo onLock(final JobExecution<ReplicatorInfo> jobExecution) {
        final ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);

        // Running the job on a replicator already in maintenance does nothing and returns its
        // current record.
        if (replicator.isInMaintenanceMode) {
            log.info("Replicator {} is already in maintenance mode", replicatorId);
            return replicator;
        }

        // Looked up before the flag is set, so a replicator with no possible target fails here,
        // before its maintenance state is changed.
        final List<ReplicatorStats> availableReplicators = findAvailableReplicators(replicator);

        log.debug("Putting replicator {} in maintenance mode", replicatorId);
        replicatorService.setMaintenanceMode(replicatorId, true);

        jobExecution.onProgress(10);

        final List<H4ApiTask<ReplicatorInfo>> peerTasks = new ArrayList<>();

        // Only the manager of the replicator's own site, in a provider V2V deployment, passes the
        // change on to peers.
        if (runtimeConfig.isV2V() && runtimeConfig.isProviderDeployment()
                && runtimeConfig.isLocalSite(replicator.site)) {
            peerTasks.addAll(triggerMaintenanceModeChangeForPeers(jobExecution, peer -> peer.replicatorEnterMaintenanceMode(replicatorId)));
        }

        final List<ReplicationInfo> sourceReplications = replicationRepo.findBySourceReplicator(replicatorId);
        final List<ReplicationInfo> destinationReplications = replicationRepo.findByDestinationReplicator(replicatorId);
        // These are snapshots taken before any switch. waitRunningTasks reads the replications
        // again because the switches change them.
        final List<Task<?>> localRunningTasks = getRunningTasks();

        // replications which have move in progress - don't move them instantly
        final Set<String> replicationsWithMoveInProgress =
                localRunningTasks.stream()
                        .filter(t -> t.workflowInfo != null)
                        .map(t -> t.workflowInfo.resourceId)
                        .collect(toSet());

        // also don't move replications that already are being moved
        final List<String> srcReplicationsToMoveInstantly = sourceReplications.stream().map(r -> r.id)
                .filter(id -> !replicationsWithMoveInProgress.contains(id))
                .collect(toList());
        final List<String> destReplicationsToMoveInstantly = destinationReplications.stream().map(r -> r.id)
                .filter(id -> !replicationsWithMoveInProgress.contains(id))
                .collect(toList());

        // Nothing is running and nothing needs moving, so the job only waits for the peers.
        if (localRunningTasks.isEmpty()
                && destReplicationsToMoveInstantly.isEmpty()
                && srcReplicationsToMoveInstantly.isEmpty()) {
            // peerTasks may be empty, and then the current record is returned at once.
            return waitPeerTasks(jobExecution, peerTasks);
        }

        // fork switch jobs for instantly moved replications
        jobExecution.onProgress(15);

        // Instant moves drive progress to 40. When they finish, or if there are none,
        // waitRunningTasks runs with the task list captured above.
        return triggerSwitchForReplications(jobExecution, availableReplicators,
                srcReplicationsToMoveInstantly, destReplicationsToMoveInstantly, 40,
                () -> waitRunningTasks(jobExecution, replicator, peerTasks, localRunningTasks));
    }

    /**
     * Waits for the tasks that were running when the job started, then switches every replication
     * still on this replicator. It re-reads the repo because the instant switches have already
     * moved some replications away.
     */
    protected ReplicatorInfo waitRunningTasks(final JobExecution<ReplicatorInfo> jobExecution,
                                              final ReplicatorInfo replicator,
                                              final List<H4ApiTask<ReplicatorInfo>> peerTasks,
                                              final List<Task<?>> runningTasks) {

        final Set<String> sourceReplications = replicationRepo.findBySourceReplicator(replicatorId).stream()
                .map(r -> r.id).collect(Collectors.toSet());
        final Set<String> destinationReplications = replicationRepo.findByDestinationReplicator(replicatorId).stream()
                .map(r -> r.id).collect(Collectors.toSet());

        // Skip start tasks of replications that no longer use this replicator, in order not to wait for them.
        final List<UUID> tasksToMonitor = taskRepo.findAll(runningTasks.stream().map(t -> t.id).collect(toList())).stream()
                .filter(t -> !"start".equalsIgnoreCase(t.workflowInfo.type)
                        || t.workflowInfo.resourceId == null
                        || sourceReplications.contains(t.workflowInfo.resourceId)
                        || destinationReplications.contains(t.workflowInfo.resourceId))
                .map(t -> t.id)
                .collect(toList());

        // Waiting for peers is the final step shared by every branch below.
        final Supplier<ReplicatorInfo> nextStep = () -> waitPeerTasks(jobExecution, peerTasks);

        if (tasksToMonitor.isEmpty()) {
            log.debug("No running tasks to wait.");
            return nextStep.get();
        }

        log.debug("Waiting for {} running tasks to complete.", tasksToMonitor.size());

        // Local tasks are polled through localTaskMonitor, and progress goes up to 65.
        return waitTasks(jobExecution, Map.of(localTaskMonitor(), tasksToMonitor), 65,
                st -> {
                    log.debug("Successfully waited for the running tasks to complete.");
                    // Monitored tasks are all successful at this point; switch all remaining source and
                    // destination replications.
                    final List<String> srcReplications = replicationRepo.findBySourceReplicator(replicatorId)
                            .stream().map(r -> r.id)
                            .collect(toList());
                    final List<String> destReplications = replicationRepo.findByDestinationReplicator(replicatorId)
                            .stream().map(r -> r.id)
                            .collect(toList());

                    // Targets are looked up again because availability may have changed during the
                    // wait. The switches drive progress to 90 and then hand over to the peer wait.
                    return triggerSwitchForReplications(jobExecution, findAvailableReplicators(replicator),
                            srcReplications, destReplications, 90, nextStep);
                },
                (st, ft) -> {
                    log.debug("Some or all of the running tasks have failed.");
                    // Only replications whose start task failed are excluded. Replications of
                    // other failed tasks are switched like the rest.
                    final Set<String> failedStarts = ft.stream()
                            .filter(t -> "start".equalsIgnoreCase(t.workflowInfo.type))
                            .map(t -> t.workflowInfo.resourceId)
                            .collect(Collectors.toSet());
                    // Remove the replications with failed "start" job in order not to re-trigger them.
                    final List<String> srcReplications = replicationRepo.findBySourceReplicator(replicatorId)
                            .stream().map(r -> r.id)
                            .collect(toList());
                    srcReplications.removeAll(failedStarts);
                    final List<String> destReplications = replicationRepo.findByDestinationReplicator(replicatorId)
                            .stream().map(r -> r.id)
                            .collect(toList());
                    destReplications.removeAll(failedStarts);

                    // Unlike the success path, this callback must resume the job itself. The
                    // switch then runs the same way with the reduced lists.
                    jobEngine.resume(jobExecution, je -> triggerSwitchForReplications(jobExecution, findAvailableReplicators(replicator),
                            srcReplications, destReplications, 90, nextStep));

                });
    }

    /**
     * Spreads source replications by outgoing count and destination replications by incoming
     * count, forks one switch job per assignment, and runs nextStep once all succeed. If there is
     * nothing to switch, nextStep runs directly. Both balances read the same stats, so counts are
     * not updated between the source and destination assignments.
     */
    protected ReplicatorInfo triggerSwitchForReplications(final JobExecution<ReplicatorInfo> jobExecution,
                                                          final List<ReplicatorStats> availableReplicators,
                                                          final List<String> sourceReplications,
                                                          final List<String> destinationReplications,
                                                          final double progressTo,
                                                          final Supplier<ReplicatorInfo> nextStep) {

        final Map<String, UUID> srcReplicationToReplicatorMap = balanceReplicationsOnOnlineReplicators(availableReplicators,
                r -> r.outgoingCount, sourceReplications);
        final Map<String, UUID> destReplicationToReplicatorMap = balanceReplicationsOnOnlineReplicators(
                availableReplicators, r -> r.incomingCount, destinationReplications);

        final List<Job<ReplicationInfo>> switchJobs = new ArrayList<>();

        srcReplicationToReplicatorMap.forEach((repId, rtrId) ->
                switchJobs.add(jobFactory.mkSwitchSourceReplicatorJob(repId, new SwitchReplicatorSettings(rtrId))));
        destReplicationToReplicatorMap.forEach((repId, rtrId) ->
                switchJobs.add(jobFactory.mkSwitchDestinationReplicatorJob(repId, new SwitchReplicatorSettings(rtrId))));

        if (switchJobs.isEmpty()) {
            return nextStep.get();
        }

        log.debug("Triggering {} switch source/destination jobs", switchJobs.size());
        return fork(jobExecution, jobExecution.getProgress(), progressTo, switchJobs,
                (je, st, ft) -> {
                    // Collects the failures caused by the target replicator being in maintenance
                    // mode itself.
                    final List<String> replicationIdsForRetry = ft.stream()
                            .filter(t -> t.getError() instanceof ReplicatorInMaintenanceModeException)
                            .map(t -> t.workflowInfo.resourceId)
                            .collect(Collectors.toList());

                    // A retry happens only when every failure is of that kind. The passed-in lists
                    // are narrowed in place to the failed replications, targets are recomputed
                    // from the current replicator record, and the method runs again with the same
                    // progressTo and nextStep. Any other failure fails the job with the ids of all
                    // failed replications.
                    if (replicationIdsForRetry.size() == ft.size()) {
                        sourceReplications.retainAll(replicationIdsForRetry);
                        destinationReplications.retainAll(replicationIdsForRetry);

                        jobEngine.resume(jobExecution, unused -> triggerSwitchForReplications(jobExecution,
                                findAvailableReplicators(replicatorRepo.getByInstanceId(replicatorId)), sourceReplications,
                                destinationReplications, progressTo, nextStep));
                    } else {
                        log.error("Failed to switch replicator for {} replications.", ft.size());
                        final List<String> replicationIds = ft.stream()
                                .map(t -> t.workflowInfo.resourceId).collect(toList());

                        jobExecution.onFail(new UnableToSwitchReplicatorForReplicationsException(replicationIds));
                    }
                },
                results -> nextStep.get());
    }

    /**
     * Throws when nothing is available, so every caller gets at least one replicator.
     * balanceReplicationsOnOnlineReplicators relies on that to avoid dividing by an empty list.
     */
    protected List<ReplicatorStats> findAvailableReplicators(final ReplicatorInfo replicator) {
        // Online replicators of the same owner and site, excluding the current one.
        final List<ReplicatorStats> availableReplicatorIds =
                replicatorRepo.onlineReplicatorStatsByOwnerSiteExcludingRep(
                        replicator.owner, false, replicator.site, replicator.id);

        if (availableReplicatorIds.isEmpty()) {
            log.error("No available online replicators for owner {} and site {} that could take the replications of {}",
                    replicator.owner, replicator.site, replicator.id);
            throw new UnableToPutReplicatorInMaintenanceModeException(replicator.id.toString());
        }

        return availableReplicatorIds;
    }

    /**
     * Its result decides which replications are held back from instant moves and which tasks are
     * waited on.
     */
    protected List<Task<?>> getRunningTasks() {
        return taskRepo.getRunningStartAndSwitchTasks();
    }

    /**
     * Fills the least-loaded replicators up to a common level. Replicators are sorted by the given
     * count, and replicator i is kept only while raising the i lighter ones to its count (i ×
     * count minus the sum of their counts) needs fewer than the new replications. The combined
     * total is then split evenly: each kept replicator is topped up to the average, and the first
     * rem of them get one more.
     */
    protected Map<String, UUID> balanceReplicationsOnOnlineReplicators(final List<ReplicatorStats> availableReplicators,
                                                                       final ToIntFunction<ReplicatorStats> countProvider,
                                                                       final List<String> replications) {
        // The early return matters: with no replications the first check breaks at once, filtered
        // stays empty, and the division below would fail.
        if (replications.isEmpty()) {
            return Map.of();
        }

        // Sort the available replicators by the current number of replications that depend on them.
        final List<ReplicatorStats> sortedReplicators = new ArrayList<>(availableReplicators);
        sortedReplicators.sort(Comparator.comparingInt(countProvider));

        // Some of the replicators might already be overloaded, don't include them.
        final List<ReplicatorStats> filtered = new ArrayList<>();
        int totalExisting = 0;

        // The first replicator always passes the check, because 0 ≥ size is false for a non-empty
        // list. So filtered is non-empty whenever availableReplicators is.
        for (int i = 0; i < sortedReplicators.size(); i++) {
            final int currentRtrRepCount = countProvider.applyAsInt(sortedReplicators.get(i));

            if ((i * currentRtrRepCount - totalExisting) >= replications.size()) {
                break;
            }

            filtered.add(sortedReplicators.get(i));
            totalExisting += currentRtrRepCount;
        }

        // Balance the new replications normalized
        final int avgReps = (totalExisting + replications.size()) / filtered.size();
        int rem = (totalExisting + replications.size()) % filtered.size();

        // A replication id listed twice appears only once, mapped to the last replicator it was
        // given.
        final Map<String, UUID> result = new HashMap<>();
        final Iterator<String> repIt = replications.iterator();

        for (final ReplicatorStats rtr : filtered) {
            int currentRepCount = countProvider.applyAsInt(rtr);

            // The count increases on every pass even when the iterator is exhausted, so the loop
            // still stops at avgReps.
            while (currentRepCount++ < avgReps) {
                if (repIt.hasNext()) {
                    result.put(repIt.next(), rtr.replicatorId);
                }
            }

            if (rem > 0) {
                if (repIt.hasNext()) {
                    result.put(repIt.next(), rtr.replicatorId);
                }
                rem--;
            }
        }

        return result;
    }

    /**
     * Polls this manager's own task repo, keyed by its instance uuid, and converts the tasks to
     * API tasks. They can then be monitored with the same converter as peer tasks.
     */
    protected TaskMonitor localTaskMonitor() {
        return taskMonitorService.taskMonitor(runtimeConfig.instanceUuid().toString(),
                ids -> taskRepo.findAll(ids)
                        .stream()
                        .map(apiTaskConverter::toApiTask)
                        .collect(Collectors.toList()),
                new H4ApiTaskToTaskConverter(),
                objectMapper);
    }

    @Override
    public void onFail(final Exception e) {
        // A failed job clears the maintenance flag that onLock set.
        replicatorService.setMaintenanceMode(replicatorId, false);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The workflow is typed "enterMaintenance" and its resource id is the replicator id.
        return new WorkflowInfo("enterMaintenance", ServiceType.REPLICATOR.name(), replicatorId.toString());
    }
}
