/*
 * Runs as a single step: it reports progress 0, logs the request, and hands the replication id and
 * settings to DestinationReplicationService.
 */
package com.vmware.h4.replicator.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;
import com.vmware.h4.replicator.services.DestinationReplicationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Updates the recovery settings of a replication from the destination's side.
 */
public class UpdateRecoverySettingsDestinationJob implements Job<RecoverySettings> {

    protected final String replicationId;
    protected final RecoverySettings settings;

    protected final static Logger log = LoggerFactory.getLogger(UpdateRecoverySettingsDestinationJob.class);

    @Autowired
    protected DestinationReplicationService destinationReplicationService;

    public UpdateRecoverySettingsDestinationJob(String replicationId, RecoverySettings settings) {
        this.replicationId = replicationId;
        this.settings = settings;
    }

    @Override
    public RecoverySettings execute(JobExecution<RecoverySettings> jobExecution) {
        jobExecution.onProgress(0);
        log.info("Updating destination replication {} with recovery settings {}.", replicationId, settings);
        // The job result is the value returned by the service rather than the settings field
        // passed to the constructor.
        return destinationReplicationService.setRecoverySettings(replicationId, settings);
    }

    /**
     * Identifies the job to the engine by workflow name, the replication entity type and this
     * replication's id.
     */
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("updateDestinationRecoverySettings", "replication", replicationId);
    }
}
