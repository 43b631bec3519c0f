/*
 * Validates recovery settings for a batch of replications by sending one request per destination
 * replicator and merging the answers. execute groups replication IDs by their destination
 * replicator ID. callSingleReplicator sends each group only the settings entries for that group's
 * replications. multiNextStep then waits on all the returned tasks, with progress moving to 100.
 * On success the validation errors from every response are flattened into a single response; on
 * failure the job fails with the error of the first failed task.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.BulkRecoverySettingsValidationResponse;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job that validates the {@link RecoverySettings} for one or more {@link ReplicationInfo}s at once.
 */
public class BulkValidateRecoverySettingsJob extends BaseReplicationJob
        implements Job<BulkRecoverySettingsValidationResponse> {
    private static final Logger log = LoggerFactory.getLogger(BulkValidateRecoverySettingsJob.class);

    /**
     * The replications to validate; only their IDs and destination replicator IDs are read here.
     */
    protected final List<ReplicationInfo> replicationInfos;
    /**
     * Settings keyed by replication ID. callSingleReplicator filters a copy, so this map itself is
     * left unchanged across groups.
     */
    protected final Map<String, RecoverySettings> replicationToRecoverySettings;

    public BulkValidateRecoverySettingsJob(List<ReplicationInfo> replicationInfos,
                                           Map<String, RecoverySettings> replicationToRecoverySettings) {
        this.replicationInfos = replicationInfos;
        this.replicationToRecoverySettings = replicationToRecoverySettings;
    }

    @Override
    public BulkRecoverySettingsValidationResponse execute(JobExecution<BulkRecoverySettingsValidationResponse> jobExecution) {
        jobExecution.onProgress(0);
        log.info("Validating bulk recovery settings {}", replicationToRecoverySettings);

        // First, group the replications by their destination Replicator instance ID.
        Map<UUID, List<String>> byDestReplicator = replicationInfos.stream()
                .collect(Collectors.groupingBy(r -> r.settings.destinationLocation.replicatorId,
                        Collectors.mapping(r -> r.id, Collectors.toList())));

        // Then call a single Replicator instance for each group of replications
        // that share the same destination Replicator.
        Map<UUID, List<ApiTask<BulkRecoverySettingsValidationResponse>>> tasksByReplicator =
                byDestReplicator.entrySet().stream().collect(
                        Collectors.toMap(Map.Entry::getKey,
                                e -> List.of(callSingleReplicator(e.getKey(), e.getValue()))));

        // Merge the validation errors of all Replicators into a single response.
        return multiNextStep(jobExecution, tasksByReplicator, 100,
                r -> new BulkRecoverySettingsValidationResponse(r.stream()
                        .flatMap(br -> br.validationErrors.stream()).collect(Collectors.toList())),
                (succeeded, failed) -> {
                    // Only the first failed task's error is reported, even when several
                    // replicators fail.
                    jobExecution.onFail(((Task) failed.get(0)).getError());
                });
    }

    protected ApiTask<BulkRecoverySettingsValidationResponse> callSingleReplicator(
            UUID replicatorId, List<String> replicationIds) {
        // The map is copied so that filtering one group does not remove entries that other groups
        // need. For example, with settings for A, B and C and a group [A, C], only A and C are
        // sent. A replication in the group that has no settings entry is simply absent from the
        // request.
        Map<String, RecoverySettings> repToRecoverySettings =
                new HashMap<>(replicationToRecoverySettings);
        repToRecoverySettings.keySet().retainAll(replicationIds);
        try (ReplicatorClient replicator = replicatorConnector.acquire(replicatorId)) {
            return replicator.validateRecoverySettings(repToRecoverySettings);
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The last argument is null because the job spans many replications rather than one.
        return new WorkflowInfo("bulkValidateRecoverySettings", "inventory", null);
    }

}
