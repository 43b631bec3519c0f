/*
 * Validates a set of replications for a recovery type by combining local checks with checks run on
 * each destination replicator. execute loads the replications in bulk, scoped to the principal and
 * admin flag. For FAILOVER and TEST_FAILOVER it checks instances, and for MIGRATE it checks that
 * the source site is up. It then groups replication ids by destination replicator and starts one
 * validation task per replicator. When all tasks succeed, their results join the local ones and
 * are squashed with ValidationUtil. If a task fails, the execution fails with the error of the
 * first failed task.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.validation.ValidationResult;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.util.ValidationUtil;
import com.vmware.h4.exceptions.common.IncompleteValidationException;
import com.vmware.h4.exceptions.common.RemoteSiteNotAvailableException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.replication.BaseReplicationJob;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.exceptions.NoInstancesAvailable;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ReplicationRecoveryValidationJob extends BaseReplicationJob implements Job<Set<ValidationResult>> {
    private static final Logger log = LoggerFactory.getLogger(ReplicationRecoveryValidationJob.class);

    @Autowired
    protected PeerRepo peerRepo;

    @Autowired
    @Qualifier("replicatorStateRepo")
    protected PeerStateRepo replicatorStateRepo;

    /**
     * These ids are loaded in bulk and grouped by destination replicator. For any recovery type
     * other than FAILOVER, TEST_FAILOVER or MIGRATE, only the replicator-side checks run.
     */
    protected final Set<String> replicationIds;
    protected final RecoveryType recoveryType;

    public ReplicationRecoveryValidationJob(Set<String> replicationIds, RecoveryType recoveryType) {
        this.replicationIds = replicationIds;
        this.recoveryType = recoveryType;
    }

    @Override
    public Set<ValidationResult> execute(JobExecution<Set<ValidationResult>> jobExecution) {
        jobExecution.onProgress(0);

        log.info("Validating replications {}", replicationIds);

        Set<ValidationResult> results = new HashSet<>();
        List<ReplicationInfo> replications = replicationService.bulkGetReplications(replicationIds,
                securityHolder.getPrincipal(), securityHolder.isAdmin());
        if( RecoveryType.FAILOVER == recoveryType || RecoveryType.TEST_FAILOVER == recoveryType ) {
            results.addAll(validateInstances(replications));

        } else if( RecoveryType.MIGRATE == recoveryType ) {
            results.addAll(validateSourceSiteUp(replications));
        }

        // For example, r1 and r2 on replicator X and r3 on Y give {X:{r1,r2}, Y:{r3}}, which leads
        // to two replicator calls.
        Map<UUID, Set<String>> byDestReplicator = replications.stream()
                .collect(Collectors.groupingBy(r -> r.settings.destinationLocation.replicatorId,
                        Collectors.mapping(r->r.id, Collectors.toSet())));

        // Each replicator's list holds exactly one task, and each task is started immediately
        // while building this map.
        Map<UUID, List<ApiTask<Set<ValidationResult>>>> tasksByReplicator = byDestReplicator.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> List.of(callSingleReplicator(e.getKey(), e.getValue())))
        );
        // The results set holds the local checks. populateResults adds the replicator results into
        // it before squashing.
        return multiNextStep(jobExecution, tasksByReplicator, 100,
                replicatorResults -> populateResults(replicatorResults.stream()
                                .flatMap(Collection::stream)
                                .collect(Collectors.toSet()), results),
                (succeeded, failed) -> jobExecution.onFail(((Task) failed.get(0)).getError()));
    }

    /**
     * The client is closed once the request returns its task. Waiting on the task happens later in
     * multiNextStep.
     */
    protected ApiTask<Set<ValidationResult>> callSingleReplicator(UUID replicatorId, Set<String> replicationIds) {
        try(ReplicatorClient replicator = replicatorConnector.acquire(replicatorId)) {
            return replicator.validateReplications(replicationIds, recoveryType);
        }
    }

    /**
     * SUCCESS needs both destinationState and its latestInstance. A state with no instance gives
     * FAILURE with NoInstancesAvailable, and a missing state gives FAILURE with an
     * IllegalStateException naming destinationState. The catch sits inside the loop, so an
     * exception on one replication adds an incomplete-validation warning and checking moves on to
     * the next replication.
     */
    private Set<ValidationResult> validateInstances(List<ReplicationInfo> destinationReplications) {
        Set<ValidationResult> validationResults = new HashSet<>();

        for (ReplicationInfo replication : destinationReplications) {
            try {
                boolean hasDestinationState = replication.destinationState != null;
                boolean hasInstances = hasDestinationState && replication.destinationState.latestInstance != null;
                validationResults.add(new ValidationResult(System.currentTimeMillis(),
                        (hasInstances ? ValidationResult.Result.SUCCESS : ValidationResult.Result.FAILURE).toString(),
                        hasInstances
                                ? Collections.emptySet()
                                : hasDestinationState
                                ? Set.of(new ApiError(new NoInstancesAvailable(), null))
                                : Set.of(new ApiError(new com.vmware.h4.manager.api.exceptions.IllegalStateException("destinationState", null), null)),
                        ValidationResult.ValidationType.INSTANCES.toString(), replication.id));
            }catch (Exception e){
                validationResults.add(incompleteValidationWarning(ValidationResult.ValidationType.INSTANCES));
            }
        }
        return validationResults;
    }

    /**
     * A source counts as up only if its site is among the online peers and its replicator id is
     * among the online replicators. Unlike validateInstances, the try wraps the whole loop: one
     * exception stops all remaining checks and adds a single warning, while results already added
     * are kept.
     */
    protected List<ValidationResult> validateSourceSiteUp(List<ReplicationInfo> replications) {
        Set<String> onlineSites = peerRepo.findOnlinePeers().stream()
                .map(p -> p.site)
                .collect(Collectors.toSet());

        Set<UUID> onlineReplicators = replicatorStateRepo.findOnlinePeers();

        List<ValidationResult> results = new ArrayList<>();
        try {
            for (ReplicationInfo replication : replications) {
                ReplicationLocation srcLoc = replication.settings.sourceLocation;
                boolean isUp = onlineSites.contains(srcLoc.site) && onlineReplicators.contains(srcLoc.replicatorId);
                results.add(new ValidationResult(System.currentTimeMillis(),
                        (isUp ? ValidationResult.Result.SUCCESS : ValidationResult.Result.FAILURE).toString(),
                        isUp ? Collections.emptySet() :
                                Set.of(new ApiError(new RemoteSiteNotAvailableException(srcLoc.site),
                                        null)),
                        ValidationResult.ValidationType.SRC_SITE_UP.toString(), replication.id));
            }
        }catch(Exception e){
            results.add(incompleteValidationWarning(ValidationResult.ValidationType.SRC_SITE_UP));
        }

        return results;
    }

    private Set<ValidationResult> populateResults(Set<ValidationResult> validationResults,
            Set<ValidationResult> results) {
        results.addAll(validationResults);
        return ValidationUtil.squashResults(results);
    }

    /**
     * The warning carries a null resource id, so it is not tied to any one replication.
     */
    protected ValidationResult incompleteValidationWarning(
            ValidationResult.ValidationType validationType) {
        return new ValidationResult(System.currentTimeMillis(), String.valueOf(ValidationResult.Result.WARN),
                Set.of(new ApiError(new IncompleteValidationException(), null)),
                String.valueOf(validationType),
                null);
    }

    public WorkflowInfo getWorkflowInfo() {
        // The workflow name is "__private_bulkValidate" followed by the recovery type's jobType.
        // No resource id is set, because the job covers many replications.
        return new WorkflowInfo("__private_bulkValidate" + recoveryType.jobType, "replication", null, true,
                null);

    }
}
