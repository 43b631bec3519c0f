/*
 * Reconfigures one VM replication in two phases. execute first chooses the org: the source org for
 * C2V and the destination org otherwise. It lets slaProfileService validate and apply the
 * requested settings, checks RPO and retention only for custom SLAs, resolves the managed-object
 * id of the replication's rtVm if there is one, and submits a reconfigure to the owner's manager.
 * When the manager task completes, managerReconfigured writes the local changes: vApp name and
 * startup info for vCenter-sourced replications, the SLA profile link, and the placement and
 * sizing policies. The settings field is shared by both phases and holds the applied version from
 * execute onward.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSourceReconfigure;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.vcloud.VcloudExtensionsHelper;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.reconfigure.ReconfigureSettings;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.api.rest.schema_v1_5.VmType;
import com.vmware.vcloud.client.VcloudClient;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmReconfigureJob extends C4BaseVmReplicationJob implements Job<SingleVmReplicationInfo> {
    private static final Logger log = LoggerFactory.getLogger(VmReconfigureJob.class);

    /**
     * Not final because execute replaces it with the applied settings, and managerReconfigured
     * reads that replaced value.
     */
    protected C4ReplicationReconfigureSettings settings;

    public VmReconfigureJob(String replicationId, C4ReplicationReconfigureSettings settings) {
        super(replicationId);
        this.settings = settings;
    }

    @Override
    public SingleVmReplicationInfo execute(JobExecution<SingleVmReplicationInfo> jobExecution) {
        log.debug("Reconfiguring replication {} with settings {}", replicationId, settings);

        jobExecution.onProgress(0);

        VmReplication replication = vmReplication(replicationId);
        ReplicationPolicyInfo policy = replicationPolicy(replication);

        String org = null;
        // C2V replications use their source org; every other type uses the destination org.
        if (replication.type == VmReplication.ReplicationType.C2V) {
            org = replication.sourceInfo.org;
        } else {
            org = replication.destinationInfo.org;
        }
        // The returned object replaces the requested settings, and every later step, including the
        // manager request and the repo updates, uses it.
        settings = slaProfileService.validateAndApplyReconfigureSettings(
                settings,
                policy,
                org,
                replication.slaProfile,
                replication.isMigration);

        // For custom SLAs we check if the settings are according to policies. In the case of vmware managed SLAs
        // these are already checked.
        if (settings.slaProfileId == null && slaProfileService.useCustomSlaSettings(settings)) {
            validateRpo(settings.rpo, policy);
            validateRetentionRules(settings.retentionPolicy, policy);
        }

        String h4ReplicationId = replication.managerReplicationId;
        String owner = replicationOwner(replication);

        // Stays null when the replication has no rtVmId, and is then passed to the manager as
        // null.
        String rtVmMoId = null;
        if (replication.rtVmId != null) {
            // Uses an admin vCloud connection to load the VM and read its managed-object reference
            // from the VM's vCloud extension.
            try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
                VmType vm = vcd.getVm(replication.rtVmId);
                rtVmMoId = VcloudExtensionsHelper.getVmMoRefId(vm.getVCloudExtension());
            }
        }

        try (ManagerClient manager = managerConnector.acquire(owner)) {
            // Built from the applied settings; the sixth argument is always null here.
            ApiTask<ReplicationInfo> task = manager.reconfigureReplication(h4ReplicationId, new ReconfigureSettings(
                    settings.description,
                    settings.rpo,
                    settings.dataConnectionType,
                    settings.quiesced,
                    settings.retentionPolicy,
                    null,
                    settings.initialSyncTime,
                    rtVmMoId));

            log.debug("Waiting for H4 Manager reconfigure replication task {}", task);
            jobExecution.onProgress(20);

            return nextStep(jobExecution, task, 90, (result) ->
                    managerReconfigured(jobExecution, result));
        }
    }

    protected SingleVmReplicationInfo managerReconfigured(JobExecution<SingleVmReplicationInfo> jobExecution,
                                                          ReplicationInfo managerReplication) {
        jobExecution.onProgress(90);
        log.debug("Reconfigured manager replication");

        // Source-side changes are applied only to replications coming from vCenter and are ignored
        // for all others.
        if (vmReplicationRepo.isFromVcenterReplication(replicationId)) {
            ReplicationSourceReconfigure.VcSourceVmReconfigure vmSourceReconfigure =
                    getVmSourceReconfigure(settings);
            // Null unless the settings carry a source reconfigure of the vCenter VM kind.
            if (vmSourceReconfigure != null) {
                if (vmSourceReconfigure.vappName != null) {
                    // The vApp name is stored on the vApp replication, so the VM replication is
                    // reloaded to get its vappReplicationId.
                    VmReplication vmReplication = vmReplication(replicationId);
                    vappReplicationRepo.updateVAppName(vmReplication.vappReplicationId, vmSourceReconfigure.vappName);
                }

                if (vmSourceReconfigure.vmStartupInfo != null) {
                    vmReplicationRepo.updateStartupInfo(replicationId, vmSourceReconfigure.vmStartupInfo);
                }
                jobExecution.onProgress(95);
                log.debug("Reconfigured source info for vm replication");
            }
        }

        // An explicit profile id is linked; custom settings without a profile remove the link; in
        // every other case the link is left as it was.
        if (settings.slaProfileId != null) {
            vmReplicationRepo.updateSlaProfile(replicationId, settings.slaProfileId);
        } else if (slaProfileService.useCustomSlaSettings(settings)) {
            vmReplicationRepo.deleteSlaProfile(replicationId);
        }

        if (settings.destinationReconfigure != null && settings.destinationReconfigure.isVcloudDestination()) {
            String placementPolicy = settings.destinationReconfigure.asVcloud().placementPolicy;
            String sizingPolicy = settings.destinationReconfigure.asVcloud().sizingPolicy;

            // Null leaves the policy unchanged, while a blank string clears it. For example, "" or
            // "  " stores a null UUID, and any other value must parse as a UUID or UUID.fromString
            // throws.
            if (placementPolicy != null) {
                UUID policyId = StringUtils.isNotBlank(placementPolicy) ? UUID.fromString(placementPolicy) : null;
                vmReplicationRepo.updatePlacementPolicy(replicationId, policyId);
            }

            if (sizingPolicy != null) {
                UUID policyId = StringUtils.isNotBlank(sizingPolicy) ? UUID.fromString(sizingPolicy) : null;
                vmReplicationRepo.updateSizingPolicy(replicationId, policyId);
            }
        }

        // Built from the ReplicationInfo returned by the manager task, not from a fresh read.
        return singleVmReplicationInfo(replicationId, managerReplication);
    }

    /**
     * Always uses the destination org, whatever the replication type.
     */
    protected ReplicationPolicyInfo replicationPolicy(VmReplication replication) {
        return policyRepo.getAssignedOrDefault(replication.destinationInfo.org);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("reconfigure", "vmReplication", replicationId);
    }

    /**
     * Returns the vCenter VM source reconfigure, or null when the source reconfigure is missing or
     * of another kind.
     */
    private ReplicationSourceReconfigure.VcSourceVmReconfigure getVmSourceReconfigure(
            C4ReplicationReconfigureSettings settings) {
        ReplicationSourceReconfigure source = settings.sourceReconfigure;
        if (source != null && source.isVcVmSource()) {
            return source.asVcVm();
        } else {
            return null;
        }
    }
}
