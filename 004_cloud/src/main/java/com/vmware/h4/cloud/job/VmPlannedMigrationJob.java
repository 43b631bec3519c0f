/*
 * Runs a planned migration of one VM replication by reusing the failover job and changing three
 * points. The constructor copies the migration settings into a VmFailoverSettings, passing null as
 * the third argument. execute returns early for a replication that is already recovered. Otherwise
 * it decides whether the source VM will be undeployed, and then hands the context to
 * cleanupFailoverTest. h4FailoverImpl asks the manager for a planned migration instead of a
 * failover. finishFailover may undeploy the source VM on the peer site before finishing through
 * the parent, and any undeploy failure is recorded as a warning rather than a job failure.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.exceptions.FailedToPowerOffVcloudVmException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmPlannedMigrationSettings;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.job.context.FailoverContext;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.task.rest.model.ApiTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VmPlannedMigrationJob extends VmFailoverJob {
    private static final Logger log = LoggerFactory.getLogger(VmPlannedMigrationJob.class);

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected PeerRepo peerRepo;

    /**
     * Set only by the constructors; when true, execute turns off source undeploy and skips
     * validateRemoteSession.
     */
    protected boolean isAutomaticallyTriggered;

    /**
     * Calls without the flag are treated as not automatically triggered.
     */
    public VmPlannedMigrationJob(String replicationId, VmPlannedMigrationSettings settings) {
        this(replicationId, settings, false);
    }

    public VmPlannedMigrationJob(String replicationId, VmPlannedMigrationSettings settings, boolean isAutomaticallyTriggered) {
        super(replicationId, new VmFailoverSettings(settings.powerOn, settings.consolidate, null,
                settings.placementPolicy, settings.sizingPolicy, settings.copySecurityTags, settings.vAppNetworkSettings,
                settings.vmNetworkSettings, settings.storageProfileId));

        this.isAutomaticallyTriggered = isAutomaticallyTriggered;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Migrating replication {} started with settings {}", replicationId, vmFailoverSettings);

        FailoverContext failoverContext = initFailoverContext(jobExecution);
        // A replication that is already recovered ends the job here, before any site lookup or
        // session check.
        if (isAlreadyRecovered(failoverContext.vmReplication)) {
            return replicationAlreadyRecovered(jobExecution, failoverContext.vmReplication);
        }

        // The source counts as a vCenter source when its site is found in vcSiteRepo.
        boolean isVcSource = vcSiteRepo.exists(failoverContext.vmReplication.sourceInfo.site);
        if (isVcSource || isAutomaticallyTriggered) {
            // The returned context replaces the local one, so finishFailover later sees
            // undeploySourceVm as false and skips the undeploy step.
            failoverContext = failoverContext.withUndeploySourceVm(false);
        } else {
            // Reached only by a manually triggered migration whose source site is not in
            // vcSiteRepo, which is the only case that keeps source undeploy on.
            validateRemoteSession();
        }

        return cleanupFailoverTest(jobExecution, failoverContext);
    }

    @Override
    protected ApiTask<RecoveryInfo> h4FailoverImpl(FailoverContext failoverContext, ManagerClient manager, FailoverPlacement failoverPlacement) {
        log.info("Start migrating manager replication {} ...", failoverContext.vmReplication.managerReplicationId);
        // Passes false as the second argument and null as the last; the job's consolidate flag
        // chooses CONSOLIDATE or DO_NOTHING for the snapshot handling.
        return manager.plannedMigration(
                failoverContext.vmReplication.managerReplicationId,
                false,
                failoverPlacement,
                vmFailoverSettings.consolidate ? SnapshotOptions.CONSOLIDATE : SnapshotOptions.DO_NOTHING,
                null);
    }

    @Override
    protected SingleVmReplicationInfo finishFailover(FailoverContext failoverContext) {
        // When undeploy is off, the source VM is left untouched.
        if (!failoverContext.undeploySourceVm) { return super.finishFailover(failoverContext); }

        VappReplication vappReplication = failoverContext.vappReplication;
        VmReplication vmReplication = failoverContext.vmReplication;
        // Template sources are never undeployed, even when the flag is set.
        if (vmReplication.sourceInfo.isTemplate) { return super.finishFailover(failoverContext); }

        log.debug("Undeploying source VM: {} at site {}", vmReplication.id, vappReplication.source.site);
        C4ApiTask<Void> undeployTask;
        // The peer client is closed when this block ends, so it is held only while the undeploy
        // task is submitted. A failure to connect or to submit is turned into a
        // FailedToPowerOffVcloudVmException warning, and the migration still finishes.
        try (PeerClient peer = peerConnector.acquire(vappReplication.source.site)) {
            undeployTask = peer.peer.undeployVm(vappReplication.source.vappId, vmReplication.vmId, false);
        } catch (Exception e) {
            log.warn("Failed to undeploy source VM {}.", vmReplication.vmId, e);
            FailedToPowerOffVcloudVmException error = new FailedToPowerOffVcloudVmException(
                    vmReplication.vmName,
                    vappReplication.source.site,
                    vmReplication.vmId);
            failoverContext.jobExecution.onWarning(error, e);
            return super.finishFailover(failoverContext);
        }

        // Waits on the peer undeploy task with 99 as the numeric argument. On success it finishes
        // through the parent; on error it records a warning and completes with the parent's
        // result, so an undeploy failure does not fail the migration.
        return peerStep(failoverContext.jobExecution,
                vappReplication.source.site,
                undeployTask,
                99,
                (taskResult) -> {
                    log.debug("Undeployed source VM: {} at site {}", vmReplication.vmId, vappReplication.source.site);
                    return super.finishFailover(failoverContext);
                },
                error -> {
                    log.warn("Failed to undeploy source VM {} at site {} (taskId = {}).",
                            vmReplication.vmId,
                            vappReplication.source.site,
                            undeployTask.id,
                            error);
                    Exception failure = new FailedToPowerOffVcloudVmException(
                            vmReplication.vmName,
                            vappReplication.source.site,
                            vmReplication.vmId);
                    failoverContext.jobExecution.onWarning(failure, error);
                    // The error callback returns nothing, so the parent's result reaches the
                    // caller through onComplete.
                    failoverContext.jobExecution.onComplete(super.finishFailover(failoverContext));
                }
        );
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("migrate", "vmReplication", replicationId);
    }
}
