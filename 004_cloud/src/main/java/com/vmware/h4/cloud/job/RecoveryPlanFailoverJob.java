/*
 * Runs a recovery plan as a real failover, with an optional validation pass first. When validation
 * is requested, execute starts a validation child job, and failOnValidationError decides whether
 * the inherited plan execution then runs. Otherwise the inherited execution starts at once. That
 * inherited flow calls the two prepare hooks here, which build one failover job for each VM
 * replication and one for each vApp replication from shared default settings. Finished steps are
 * marked COMPLETE. getOperation, getRecoveryType and both prepare hooks are overridden by the
 * planned-migration subclass.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.vapp.VappFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverSettings;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.DefaultedMap;

/**
 * Failover job.
 */
public class RecoveryPlanFailoverJob extends CloudRecoveryPlanBaseJob {

    /**
     * Only the validate flag is read in this class.
     */
    protected final RecoveryPlanFailoverSettings failoverSettings;

    public RecoveryPlanFailoverJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings failoverSettings) {
        super(recoveryPlanId, stepOnPrompt, executionId);
        this.failoverSettings = failoverSettings;
    }

    @Override
    public RecoveryPlanInfo execute(JobExecution<RecoveryPlanInfo> jobExecution) {
        if (failoverSettings.validate) {
            // Validation runs as a child job whose result goes to failOnValidationError, with
            // super.execute as the continuation. It uses getRecoveryType, so a subclass validates
            // for its own recovery type.
            return childJob(this.jobFactory.mkRecoveryPlanValidationJob(recoveryPlanId, getRecoveryType()), jobExecution, 0, 2,
                    validationResult -> failOnValidationError(validationResult, () -> super.execute(jobExecution)), jobEngine);
        }
        return super.execute(jobExecution);
    }

    @Override
    protected RecoveryPlanOperation getOperation() {
        return RecoveryPlanOperation.FAILOVER;
    }

    @Override
    protected List<Job<?>> prepareVmReplicationJobs(Set<String> vmReplicationIds, Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        // One settings instance is built per call and shared by every VM job. Security-tag and
        // network choices come from the inherited defaults.
        VmFailoverSettings vmFailoverSettings = new VmFailoverSettings(true, true, null,
                null, null, DEFAULT_COPY_SECURITY_TAGS, DEFAULT_VAPP_NETWORK_SETTINGS,
                DEFAULT_VM_NETWORK_SETTINGS, null);
        // Every VM failover job passes through vmJobConverter before it is returned.
        return vmReplicationIds.stream()
                .map(id -> jobFactory.mkVmFailoverJob(id, vmFailoverSettings))
                .map(vmJobConverter)
                .collect(Collectors.toList());
    }

    @Override
    protected List<Job<?>> prepareVappReplicationJobs(Set<String> vappReplicationIds, Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        // The vApp settings get an empty map and a DefaultedMap around the VM network default. A
        // lookup for any VM without its own entry returns DEFAULT_VM_NETWORK_SETTINGS instead of
        // null.
        VappFailoverSettings vappFailoverSettings = new VappFailoverSettings(true, true, Collections.emptyMap(), null, null,
                DEFAULT_COPY_SECURITY_TAGS, DEFAULT_VAPP_NETWORK_SETTINGS, new DefaultedMap<>(DEFAULT_VM_NETWORK_SETTINGS), null);
        // The converter goes into the vApp job factory rather than wrapping the vApp job.
        return vappReplicationIds.stream()
                .map(id -> jobFactory.mkVappFailoverJob(id, vappFailoverSettings, vmJobConverter))
                .collect(Collectors.toList());
    }

    /**
     * Supplies the validation type used in execute; the planned-migration subclass returns MIGRATE
     * here.
     */
    protected RecoveryType getRecoveryType() {
        return RecoveryType.FAILOVER;
    }

    protected void updateStepState(RecoveryStepInfo step) {
        // Marks the step COMPLETE; the planned-migration subclass inherits this unchanged.
        planRepo.updateStepState(step.id, RecoveryPlanState.COMPLETE, true);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failover", "recoveryPlan", recoveryPlanId.toString());
    }
}
