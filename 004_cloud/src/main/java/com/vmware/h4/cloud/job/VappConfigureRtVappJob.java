/*
 * Configures the RT vApp of a vApp replication by forking one configure-RT job for each of its VM
 * replications, within progress 10 to 99, and combining their results through onSuccess. If no VM
 * replications are found, it throws a not-found error.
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

public class VappConfigureRtVappJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(VappConfigureRtVappJob.class);

    public VappConfigureRtVappJob(String replicationId) {
        super(replicationId);
    }

    @Override
    public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
        log.debug("Configuring RT vApp for replication: {}", replicationId);
        jobExecution.onProgress(0);
        // The lookup passes the current owner and the caller's admin flag, as the other vApp jobs
        // do.
        final List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());
        final List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream()
                .map(vmReplication -> jobFactory.mkConfigureRtVmJob(vmReplication.id))
                .collect(Collectors.toList());
        // An empty list, whether the vApp is missing or has no VMs, stops the job before any child
        // is forked.
        if (childJobs.isEmpty()) {
            log.warn("vApp doesn't exist or has no children: {}", replicationId);
            throw new VAppReplicationNotFoundException(replicationId);
        }
        // Every child must finish before onSuccess assembles the vApp replication result.
        return fork(jobExecution, 10, 99, childJobs,
                results -> onSuccess(jobExecution, results));
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("configureRtVapp", "vappReplication", replicationId);
    }
}
