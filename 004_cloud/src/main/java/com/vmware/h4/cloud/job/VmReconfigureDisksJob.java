/*
 * Changes which disks of one VM replication are excluded. execute looks up the replication's
 * manager id and owner, then submits a DiskSettings carrying only the excluded-disk list to the
 * owner's manager. Once that task finishes, reconfiguredInManager reads the replication back from
 * the manager to build the result. Progress moves through 10, 20 and 95 around these steps.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.reconfigure.DiskSettings;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmReconfigureDisksJob extends C4BaseVmReplicationJob implements Job<SingleVmReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(VmReconfigureDisksJob.class);

    /**
     * Passed unchanged as the first DiskSettings argument; the other two arguments are null.
     */
    protected final List<Integer> excludedDisks;

    public VmReconfigureDisksJob(String replicationId, List<Integer> excludedDisks) {
        super(replicationId);
        this.excludedDisks = excludedDisks;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Setting excluded disks of replication {} to {}", replicationId, excludedDisks);

        jobExecution.onProgress(10);

        VmReplication replication = vmReplication(replicationId);
        String h4ReplicationId = replication.managerReplicationId;
        String owner = replicationOwner(replication);

        // This manager connection closes when execute returns, so the completion callback acquires
        // its own connection instead of reusing this one.
        try (ManagerClient manager = managerConnector.acquire(owner)) {
            ApiTask<?> task = manager.reconfigureDisks(h4ReplicationId, new DiskSettings(excludedDisks, null, null));

            log.debug("Waiting for H4 reconfigure disks task {}", task);
            jobExecution.onProgress(20);

            // The task result is ignored; the callback re-reads the replication so the returned
            // info reflects the manager's state after the change.
            return nextStep(jobExecution, task, 90, result ->
                reconfiguredInManager(jobExecution, owner, h4ReplicationId));
        }
    }

    protected SingleVmReplicationInfo reconfiguredInManager(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                            String owner,
                                                            String h4ReplicationId) {
        log.debug("Reconfigured manager replication.");
        jobExecution.onProgress(95);
        // A new connection for the same owner, used only to fetch the updated replication by its
        // manager id.
        try (ManagerClient manager = managerConnector.acquire(owner)) {
            return singleVmReplicationInfo(replicationId, manager.getReplication(h4ReplicationId));
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo(
                "reconfigureDisks",
                "vmReplication",
                replicationId);
    }
}
