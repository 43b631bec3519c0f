/*
 * Runs a failover test for all VMs of one vApp replication as child jobs, optionally followed by a
 * locked power-on. execute reports progress 0 and 5 around loading the vApp's VM replications. It
 * builds one test job per VM from either the vCloud or the vCenter test settings, applies
 * vmJobConverter to each, and forks them with bounds 10 and 90. The fork callback either passes
 * the results to the inherited onSuccess or first takes a "vapp_" lock and calls powerOn.
 * vappLocker is created in execute, so obtainVappLock and onCompleted depend on execute having run
 * first.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VappLockedException;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VcVappFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.job.vc.VcFailoverTestJob;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VappFailoverTestJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo>,
        JobListener<SingleVmReplicationInfo>  {
    private static final Logger log = LoggerFactory.getLogger(VappFailoverTestJob.class);

    protected final VappReplicationFailoverTestSettings failoverTestSettings;
    /**
     * Replaced on each execute call; null until then, yet read by obtainVappLock and onCompleted.
     */
    protected JobLock vappLocker;
    /**
     * Hook applied to every per-VM test job before forking; null becomes Function.identity().
     */
    protected final Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter;

    public VappFailoverTestJob(String replicationId,
                               VappReplicationFailoverTestSettings failoverTestSettings,
                               Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        super(replicationId);
        this.failoverTestSettings = failoverTestSettings;
        this.vmJobConverter = vmJobConverter == null ? Function.identity() : vmJobConverter;
    }

    @Override
    public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
        log.debug("Failover test for vApp replication {} with settings {}", replicationId, failoverTestSettings);
        vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
        jobExecution.onProgress(0);
        // Scoped by currentOwner() and the admin flag; no rows means
        // VAppReplicationNotFoundException below.
        List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());
        jobExecution.onProgress(5);

        Function<VmReplication, Job<SingleVmReplicationInfo>> jobFromReplication;
        // One job type for the whole vApp: vCloud test settings give VmFailoverTestJob, any other
        // kind gives VcFailoverTestJob.
        if (failoverTestSettings.isVcloudVappSettings()) {
            jobFromReplication = (rep) -> mkVmFailoverTestJob(rep);
        } else {
            jobFromReplication = (rep) -> mkVcFailoverTestJob(rep);
        }
        // vApp-level power-on exists only for vCloud settings; vCenter test settings pass powerOn
        // to each VM instead, so here it is false.
        boolean powerOn = failoverTestSettings.isVcloudVappSettings() ?
                failoverTestSettings.asVcloudVappSettings().powerOn :
                false;
        List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream()
                .map(vmReplication -> jobFromReplication.apply(vmReplication))
                .map(j -> vmJobConverter.apply(j))
                .collect(Collectors.toList());

        // The mapping keeps every element, so this is reached only when the repository found no VM
        // replications.
        if (childJobs.isEmpty()) {
            log.warn("vApp doesn't exist or has no children: {}", replicationId);
            throw new VAppReplicationNotFoundException(replicationId);
        }

        // Unlike the failover job, onSuccess is not overridden here, so no storage-profile step
        // follows.
        return fork(jobExecution, 10.0, 90.0, childJobs,
                (results) -> powerOn ? obtainVappLock(replicationId, jobExecution, results) : onSuccess(jobExecution, results));
    }

    protected VappReplicationInfo obtainVappLock(String vappReplicationId, JobExecution<VappReplicationInfo> jobExecution, List<SingleVmReplicationInfo> results) {
        // Same lock name as the failover job, e.g. "vapp_abc" for replication "abc", so a test and
        // a failover on one vApp use the same lock.
        String lockId = "vapp_" + vappReplicationId;
        log.debug("Obtaining lock: {}", lockId);
        // Held under this task's id; on success powerOn runs with the child results, otherwise the
        // execution is marked failed with VappLockedException.
        return vappLocker.lock(lockId, defaultLockTimeout,
                jobExecution.task.id.toString(),
                jobExecution,
                (unused) -> powerOn(jobExecution, results),
                () -> jobExecution.onFail(new VappLockedException(vappReplicationId))
        );
    }

    /**
     * sync, placement and sizing policies, security tags and vApp networks are shared by every VM.
     * The instance is looked up by replication id and network settings by vmId, giving null for
     * absent keys.
     */
    private VmFailoverTestJob mkVmFailoverTestJob(VmReplication vmReplication) {
        VappFailoverTestSettings vappFailoverTestSettings = failoverTestSettings.asVcloudVappSettings();
        VmFailoverTestSettings settings = new VmFailoverTestSettings(
                false,
                vappFailoverTestSettings.sync,
                vappFailoverTestSettings.instanceMap.get(vmReplication.id),
                vappFailoverTestSettings.placementPolicy,
                vappFailoverTestSettings.sizingPolicy,
                vappFailoverTestSettings.copySecurityTags,
                vappFailoverTestSettings.vAppNetworkSettings,
                vappFailoverTestSettings.vmNetworkSettings.get(vmReplication.vmId)
        );
        return jobFactory.mkVmFailoverTestJob(vmReplication.id, settings);
    }

    /**
     * powerOn, exposePITsAsSnapshots and sync are shared; custom hardware and instance come from
     * maps keyed by the VM replication id.
     */
    private VcFailoverTestJob mkVcFailoverTestJob(VmReplication vmReplication) {
        VcVappFailoverTestSettings vcVappFailoverTestSettings = failoverTestSettings.asVcVappSettings();
        VcFailoverTestSettings settings = new VcFailoverTestSettings(
                vcVappFailoverTestSettings.powerOn,
                vcVappFailoverTestSettings.exposePITsAsSnapshots,
                vcVappFailoverTestSettings.customVirtualHardwareMap.get(vmReplication.id),
                vcVappFailoverTestSettings.instanceMap.get(vmReplication.id),
                vcVappFailoverTestSettings.sync
        );
        return jobFactory.mkVcFailoverTestJob(vmReplication.id, settings);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failoverTest", "vappReplication", replicationId);
    }

    /**
     * Listener callback for a finished SingleVmReplicationInfo task; it releases vappLocker's
     * lock.
     */
    @Override
    public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
        vappLocker.releaseLock();
    }
}
