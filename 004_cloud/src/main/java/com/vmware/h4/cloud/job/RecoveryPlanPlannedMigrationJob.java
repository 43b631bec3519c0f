/*
 * Planned-migration variant of the failover job. It inherits execute, so optional validation and
 * the plan flow are unchanged, but it reports MIGRATE both as the operation and as the validation
 * type, and it builds migration jobs instead. For VMs it asks the plan repository once whether the
 * plan is DM based and picks the DM or the regular migration job for every VM. vApps always get
 * the regular vApp migration job.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.vapp.VappPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmPlannedMigrationSettings;
import com.vmware.h4.cloud.repo.CloudRecoveryPlanRepo;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.DefaultedMap;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Migrate job.
 */
public class RecoveryPlanPlannedMigrationJob extends RecoveryPlanFailoverJob {

    /**
     * Declares its own injected planRepo, typed as CloudRecoveryPlanRepo for isDmBasedPlan. It
     * hides the inherited field of the same name, so code in this class uses this one, while
     * inherited methods such as updateStepState use the superclass field.
     */
    @Autowired
    protected CloudRecoveryPlanRepo planRepo;

    public RecoveryPlanPlannedMigrationJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings migrateSettings) {
        super(recoveryPlanId, stepOnPrompt, executionId, migrateSettings);
    }

    @Override
    protected RecoveryPlanOperation getOperation() {
        // Overrides the FAILOVER operation inherited from the parent.
        return RecoveryPlanOperation.MIGRATE;
    }

    @Override
    protected RecoveryType getRecoveryType() {
        // Read by the inherited execute when validation is requested, so migration is validated as
        // MIGRATE rather than FAILOVER.
        return RecoveryType.MIGRATE;
    }

    @Override
    protected List<Job<?>> prepareVmReplicationJobs(Set<String> vmReplicationIds, Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        // One settings instance is shared by every VM job whichever job kind is chosen below.
        VmPlannedMigrationSettings vmPlannedMigrationSettings = new VmPlannedMigrationSettings(true, true,
                null, null, DEFAULT_COPY_SECURITY_TAGS, DEFAULT_VAPP_NETWORK_SETTINGS, DEFAULT_VM_NETWORK_SETTINGS, null);
        // Queried once per call before streaming, so all VMs in one call get the same job kind.
        boolean isDmBasedPlan = planRepo.isDmBasedPlan(recoveryPlanId);
        return vmReplicationIds.stream()
                .map(id -> isDmBasedPlan ? jobFactory.mkDmVmPlannedMigrationJob(id, vmPlannedMigrationSettings) : jobFactory.mkVmPlannedMigrationJob(id, vmPlannedMigrationSettings))
                .map(vmJobConverter)
                .collect(Collectors.toList());
    }

    @Override
    protected List<Job<?>> prepareVappReplicationJobs(Set<String> vappReplicationIds, Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        // The DefaultedMap returns DEFAULT_VM_NETWORK_SETTINGS for any VM lacking its own network
        // entry.
        VappPlannedMigrationSettings vappPlannedMigrationSettings = new VappPlannedMigrationSettings(true, true,
                null, null, DEFAULT_COPY_SECURITY_TAGS, DEFAULT_VAPP_NETWORK_SETTINGS,
                new DefaultedMap<>(DEFAULT_VM_NETWORK_SETTINGS), null);
        // The vApp path makes no DM check and always builds the regular vApp migration job,
        // passing vmJobConverter through for its VMs.
        return vappReplicationIds.stream()
                .map(id -> jobFactory.mkVappPlannedMigrationJob(id, vappPlannedMigrationSettings, vmJobConverter))
                .collect(Collectors.toList());
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Uses the name "migrate", keyed on the plan id like the other recovery-plan jobs.
        return new WorkflowInfo("migrate", "recoveryPlan", recoveryPlanId.toString());
    }
}
