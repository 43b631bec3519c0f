/*
 * Pauses or resumes every VM replication of a vApp replication. It creates one child job per VM
 * through jobFactory and forks them with bounds 10 and 99, then returns onSuccess with the child
 * results. There is no locking or power-on step, and a vApp whose lookup returns no VMs raises
 * VAppReplicationNotFoundException before anything is forked.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VappPauseResumeJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(VappPauseResumeJob.class);

    /**
     * true pauses and false resumes; the same flag goes to every child job, the log line and the
     * workflow name.
     */
    protected final boolean isPause;

    public VappPauseResumeJob(String replicationId, boolean isPause) {
        super(replicationId);
        this.isPause = isPause;
    }

    @Override
    public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
        log.debug("{} vApp replication: {}", isPause ? "Pausing" : "Resuming", replicationId);
        jobExecution.onProgress(0);
        // Filtered by currentOwner() and the admin flag; an empty list ends in the exception
        // below.
        List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());

        List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream()
                .map(vmReplication -> jobFactory.mkPauseResumeVmReplicationJob(vmReplication.id, isPause))
                .collect(Collectors.toList());

        if (childJobs.isEmpty()) {
            log.warn("vApp doesn't exist or has no children: {}", replicationId);
            throw new VAppReplicationNotFoundException(replicationId);
        }

        return fork(jobExecution, 10.0, 99.0, childJobs,
                (results) -> onSuccess(jobExecution, results));

    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // The workflow name follows the flag, "pause" or "resume", so one class serves both
        // operations.
        return new WorkflowInfo(isPause ? "pause" : "resume", "vappReplication", replicationId);
    }
}
