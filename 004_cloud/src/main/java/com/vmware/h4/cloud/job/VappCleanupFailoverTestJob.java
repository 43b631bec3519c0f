/*
 * Cleans up a failover test for every VM of a vApp replication by forking one child job per VM
 * replication and combining their results through onSuccess. The kind of child job is chosen from
 * the replication's direction, and each job is then passed through a converter. A vApp with no VM
 * replications fails with a not-found error before anything is forked.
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VappCleanupFailoverTestJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(VappCleanupFailoverTestJob.class);
    /**
     * Applied to every child job before forking; a null converter given to the constructor becomes
     * the identity, so it is never null.
     */
    protected final Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter;

    public VappCleanupFailoverTestJob(String replicationId, Function<Job<SingleVmReplicationInfo>,
            Job<SingleVmReplicationInfo>> vmJobConverter) {
        super(replicationId);
        this.vmJobConverter = vmJobConverter == null ? Function.identity() : vmJobConverter;
    }

    @Override
    public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
        log.debug("Cleanup Failover test for vApp replication {}", replicationId);
        jobExecution.onProgress(0);
        // Looks up the vApp's VM replications, passing the current owner and whether the caller is
        // an admin.
        final List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(replicationId,
                currentOwner(), securityHolder.isAdmin());
        final Function<VmReplication, Job<SingleVmReplicationInfo>> jobFromReplication;
        // Only the to-vCenter direction uses the vCenter cleanup job; from-vCenter and vCD-to-vCD
        // both use the VM cleanup job.
        if (vappReplicationRepo.isFromVcenterReplication(replicationId)) {
            jobFromReplication = vmReplication -> jobFactory.mkVmCleanupFailoverTestJob(vmReplication.id);
        } else if (vappReplicationRepo.isToVcenterReplication(replicationId)) {
            jobFromReplication = vmReplication -> jobFactory.mkVcCleanupFailoverTestJob(vmReplication.id);
        } else { // vCD to vCD replication
            jobFromReplication = vmReplication -> jobFactory.mkVmCleanupFailoverTestJob(vmReplication.id);
        }
        final List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream()
                .map(jobFromReplication)
                .map(vmJobConverter)
                .collect(Collectors.toList());
        // An unknown replication id and a vApp with no VMs both end up as an empty list, so both
        // raise VAppReplicationNotFoundException.
        if (childJobs.isEmpty()) {
            log.warn("vApp doesn't exist or has no children: {}", replicationId);
            throw new VAppReplicationNotFoundException(replicationId);
        }
        // Child progress is mapped into the range 10 to 99, and onSuccess builds the vApp result
        // from the children's results.
        return fork(jobExecution, 10, 99, childJobs,
                results -> onSuccess(jobExecution, results));
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failoverTestCleanup", "vappReplication", replicationId);
    }
}
