/*
 * Fails over all VMs of one vApp replication as child jobs and can power the recovered vApp on
 * under a lock. execute reports progress 0 and 5 around loading the vApp's VM replications. It
 * then builds one child job per VM from either the vCloud or the vCenter form of the settings,
 * passes each job through vmJobConverter, and forks them with bounds 10 and 90. The fork callback
 * receives the child results and either calls onSuccess or takes a "vapp_" lock through
 * obtainVappLock and calls powerOn. vappLocker is created in execute, so execute must run before
 * obtainVappLock or onCompleted use it.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VappLockedException;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VcVappFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.job.vc.VcFailoverJob;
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

public class VappFailoverJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo>, JobListener<SingleVmReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(VappFailoverJob.class);

    /**
     * Set anew on each execute call; obtainVappLock and onCompleted both read it, so it is null
     * before execute.
     */
    protected JobLock vappLocker;
    protected final VappReplicationFailoverSettings failoverSettings;
    /**
     * Applied to every per-VM job just before forking; a null constructor argument becomes
     * Function.identity(), so jobs then pass through unchanged.
     */
    protected final Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter;

    public VappFailoverJob(String replicationId, VappReplicationFailoverSettings failoverSettings,
                           Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        super(replicationId);
        this.failoverSettings = failoverSettings;
        this.vmJobConverter = vmJobConverter == null ? Function.identity() : vmJobConverter;
    }

    @Override
    public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
        log.debug("Recovering vApp replication {} with settings {}", replicationId, failoverSettings);
        vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
        jobExecution.onProgress(0);
        // Filtered by currentOwner() and the admin flag; an empty result leads to
        // VAppReplicationNotFoundException below.
        List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(replicationId, currentOwner(), securityHolder.isAdmin());
        jobExecution.onProgress(5);
        Function<VmReplication, Job<SingleVmReplicationInfo>> jobFromReplication;
        // The settings kind picks one child job type for every VM: vCloud settings give
        // VmFailoverJob, any other kind gives VcFailoverJob.
        if (failoverSettings.isVcloudVappSettings()) {
            jobFromReplication = rep -> mkVmFailoverJob(rep);
        } else {
            jobFromReplication = rep -> mkVcFailoverJob(rep);
        }
        // Only vCloud settings carry a vApp-level powerOn here; for vCenter settings it is false,
        // and power-on instead travels per VM inside VcFailoverSettings.
        final boolean powerOn = failoverSettings.isVcloudVappSettings() ?
                failoverSettings.asVcloudVappSettings().powerOn :
                false;
        List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream()
                .map(vmReplication -> jobFromReplication.apply(vmReplication))
                .map(job -> vmJobConverter.apply(job))
                .collect(Collectors.toList());

        // map never drops elements, so this fires only when the repository returned no VM
        // replications.
        if (childJobs.isEmpty()) {
            log.warn("vApp doesn't exist or has no children: {}", replicationId);
            throw new VAppReplicationNotFoundException(replicationId);
        }

        // With powerOn the results go through the vApp lock and powerOn; without it they go to
        // onSuccess, which may also start the storage-profile step.
        return fork(jobExecution, 10.0, 90.0, childJobs,
                (results) -> powerOn ? obtainVappLock(replicationId, jobExecution, results) : onSuccess(jobExecution, results));
    }

    protected VappReplicationInfo obtainVappLock(String vappReplicationId, JobExecution<VappReplicationInfo> jobExecution, List<SingleVmReplicationInfo> results) {
        // One lock name per vApp, e.g. replication id "abc" gives "vapp_abc", so jobs on the same
        // vApp use the same lock.
        String lockId = "vapp_" + vappReplicationId;
        log.debug("Obtaining lock: {}", lockId);
        // The lock is taken under this task's id. The first callback runs powerOn with the child
        // results, and the second marks the execution failed with VappLockedException.
        return vappLocker.lock(lockId, defaultLockTimeout,
                jobExecution.task.id.toString(),
                jobExecution,
                (unused) -> powerOn(jobExecution, results),
                () -> jobExecution.onFail(new VappLockedException(vappReplicationId))
        );
    }

    /**
     * Shared vApp values (consolidate, placement and sizing policies, security tags, vApp
     * networks) are copied into every VM's settings. The instance is looked up by replication id
     * and the VM network settings by vmId, so a VM missing from a map gets null there.
     */
    private VmFailoverJob mkVmFailoverJob(VmReplication vmReplication) {
        VappFailoverSettings vAppFailoverSettings = failoverSettings.asVcloudVappSettings();
        VmFailoverSettings settings = new VmFailoverSettings(
                false,
                vAppFailoverSettings.consolidate,
                vAppFailoverSettings.instanceMap.get(vmReplication.id),
                vAppFailoverSettings.placementPolicy,
                vAppFailoverSettings.sizingPolicy,
                vAppFailoverSettings.copySecurityTags,
                vAppFailoverSettings.vAppNetworkSettings,
                vAppFailoverSettings.vmNetworkSettings.get(vmReplication.vmId),
                null
        );
        return jobFactory.mkVmFailoverJob(vmReplication.id, settings);
    }

    /**
     * powerOn and snapshotOptions are shared by all VMs; custom hardware and instance are looked
     * up per VM by replication id, with null for a missing key.
     */
    private VcFailoverJob mkVcFailoverJob(VmReplication vmReplication) {
        VcVappFailoverSettings vcVappFailoverSettings = failoverSettings.asVcVappSettings();
        VcFailoverSettings settings = new VcFailoverSettings(
                vcVappFailoverSettings.powerOn,
                vcVappFailoverSettings.snapshotOptions,
                vcVappFailoverSettings.customVirtualHardwareMap.get(vmReplication.id),
                vcVappFailoverSettings.instanceMap.get(vmReplication.id)
        );
        return jobFactory.mkVcFailoverJob(vmReplication.id, settings);
    }

    /**
     * When vCloud settings name a storage profile, calls jobFactory.recoveredVappStorageProfileJob
     * with it before the parent's onSuccess; vCenter settings skip this step.
     */
    @Override
    protected VappReplicationInfo onSuccess(JobExecution<VappReplicationInfo> jobExecution, List<?> results) {
        if (failoverSettings.isVcloudVappSettings()) {
            VappFailoverSettings vAppFailoverSettings = failoverSettings.asVcloudVappSettings();
            if (vAppFailoverSettings.storageProfileId != null) {
                jobFactory.recoveredVappStorageProfileJob(replicationId, vAppFailoverSettings.storageProfileId);
            }
        }
        return super.onSuccess(jobExecution, results);
    }


    /**
     * Listener callback for a finished SingleVmReplicationInfo task; it releases the lock held
     * through vappLocker.
     */
    @Override
    public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
        vappLocker.releaseLock();
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failover", "vappReplication", replicationId);
    }
}
