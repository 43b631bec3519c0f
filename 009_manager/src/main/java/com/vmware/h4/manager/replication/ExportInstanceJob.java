/*
 * Exports one instance of a replicated VM on the destination replicator as a locked job whose
 * result is the replicator's ExportInstanceResult. execute takes the replication lock and
 * continues in exportInstance. exportInstance starts the export task and passes it to nextStep,
 * with finishJob as the callback. onCompleted releases the lock.
 */
package com.vmware.h4.manager.replication;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ExportInstanceResult;
import com.vmware.h4.manager.api.replication.ExportInstanceSettings;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportInstanceJob extends BaseReplicationJob implements Job<ExportInstanceResult>, JobListener<ExportInstanceResult> {

    private static final Logger log = LoggerFactory.getLogger(ExportInstanceJob.class);

    protected final ReplicationInfo replication;
    protected final ExportInstanceSettings settings;

    public ExportInstanceJob(ReplicationInfo replicationInfo, ExportInstanceSettings settings) {
        this.replication = replicationInfo;
        this.settings = settings;
    }

    @Override
    public ExportInstanceResult execute(JobExecution<ExportInstanceResult> jobExecution) {
        log.debug("Exporting instance {} with settings {}", replication.id, settings);
        jobExecution.onProgress(0);
        return lock(replication.id, jobExecution, (t) -> exportInstance(jobExecution));
    }

    public ExportInstanceResult exportInstance(JobExecution<ExportInstanceResult> jobExecution) {
        // Re-reads the replication by id once the lock is held and runs the already-recovered
        // check on that copy, not on the one given to the constructor.
        final ReplicationInfo replicationNow = getReplication(this.replication.id);
        checkAlreadyRecovered(replicationNow);
        ReplicatorInfo destination = findReplicator(replicationNow.settings.destinationLocation.replicatorId);
        ApiTask<ExportInstanceResult> exportInstanceTask;
        try (ReplicatorClient client = replicatorConnector.acquire(destination)) {
            // The id sent here comes from the constructor's replication, while the destination
            // replicator comes from the re-read copy. Both refer to the same replication id.
            exportInstanceTask = client.exportInstance(currentOwner(), this.replication.id, this.settings);
        }

        // The client is already closed before the export finishes. nextStep follows the task by
        // replicator id and passes its result to finishJob, which logs it and returns it unchanged
        // as the job result.
        return this.nextStep(jobExecution, exportInstanceTask, destination.id, 100,
                (result) -> this.finishJob(result));
    }

    protected ExportInstanceResult finishJob(ExportInstanceResult result) {
        log.info("Successfully exported instance {} of replication {} to {}", this.settings.instanceId, this.replication.id, result);
        return result;
    }

    @Override
    public void onCompleted(Task<ExportInstanceResult> completedTask) {
        releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("exportInstance", "replication", this.replication.id);
    }

}
