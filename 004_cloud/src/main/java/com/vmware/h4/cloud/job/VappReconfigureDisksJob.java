/*
 * Changes the excluded disks of selected VMs in a vApp replication. Only VMs whose replication id
 * is a key of vmExcludedDisks get a child job, built with that key's list, and the jobs are forked
 * with bounds 10 and 99 before onSuccess. If no VM matches, VAppReplicationNotFoundException is
 * thrown, so a map naming none of this vApp's VMs fails like a missing vApp.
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
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VappReconfigureDisksJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(VappReconfigureDisksJob.class);

    /**
     * Keyed by VM replication id and matched against VmReplication.id; each value is handed
     * unchanged to that VM's child job. VMs without a key are left untouched.
     */
    protected final Map<String, List<Integer>> vmExcludedDisks;

    public VappReconfigureDisksJob(String replicationId, Map<String, List<Integer>> vmExcludedDisks) {
        super(replicationId);
        this.vmExcludedDisks = vmExcludedDisks;
    }

    @Override
    public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
        log.debug("Reconfiguring disks for vApp replication: {} with settings: {}", replicationId, vmExcludedDisks);
        jobExecution.onProgress(0);
        List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());

        List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream()
                .filter(vmReplication -> vmExcludedDisks.containsKey(vmReplication.id))
                .map(vmReplication -> jobFactory.mkVmReconfigureDisksJob(vmReplication.id, vmExcludedDisks.get(vmReplication.id)))
                .collect(Collectors.toList());

        // Empty both when the vApp lookup found nothing and when the filter dropped every VM.
        if (childJobs.isEmpty()) {
            log.warn("vApp doesn't exist or has no children: {}", replicationId);
            throw new VAppReplicationNotFoundException(replicationId);
        }

        return fork(jobExecution, 10.0, 99.0, childJobs,
                (results) -> onSuccess(jobExecution, results));

    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("reconfigureDisks", "vappReplication", replicationId);
    }
}
