/*
 * Runs a recovery plan as a failover test, with an optional validation pass first. execute mirrors
 * the failover job: when testSettings.validate is set, a TEST_FAILOVER validation child job runs,
 * and failOnValidationError gates the inherited execution. Otherwise the inherited execution
 * starts directly and calls the prepare hooks to build one test job for each VM replication and
 * one for each vApp replication. Unlike the failover job, it overrides no step-state method, so
 * step and plan state are left to the inherited flow.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.replication.vapp.VappFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverTestSettings;
import com.vmware.h4.common.api.validation.RecoveryType;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanFailoverSettings;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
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
 * Failover test job.
 */
public class RecoveryPlanFailoverTestJob extends CloudRecoveryPlanBaseJob {

    /**
     * Only the validate flag is read in this class.
     */
    protected final RecoveryPlanFailoverSettings testSettings;

    public RecoveryPlanFailoverTestJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId, RecoveryPlanFailoverSettings testSettings) {
        super(recoveryPlanId, stepOnPrompt, executionId);
        this.testSettings = testSettings;
    }

    @Override
    public RecoveryPlanInfo execute(JobExecution<RecoveryPlanInfo> jobExecution) {
        if (testSettings.validate) {
            // The validation type is fixed to TEST_FAILOVER here, whereas the failover job asks
            // getRecoveryType.
            return childJob(this.jobFactory.mkRecoveryPlanValidationJob(recoveryPlanId, RecoveryType.TEST_FAILOVER), jobExecution, 0, 2,
                    validationResult -> failOnValidationError(validationResult, () -> super.execute(jobExecution)), jobEngine);
        }
        return super.execute(jobExecution);
    }

    @Override
    protected RecoveryPlanOperation getOperation() {
        return RecoveryPlanOperation.TEST;
    }

    @Override
    protected List<Job<?>> prepareVmReplicationJobs(Set<String> vmReplicationIds, Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        // A single test-settings instance is shared by all VM jobs. Its second flag is false where
        // the failover settings pass true, and its remaining values are the inherited security-tag
        // and network defaults.
        VmFailoverTestSettings vmTestSettings = new VmFailoverTestSettings(true, false, null,
                null, null, DEFAULT_COPY_SECURITY_TAGS, DEFAULT_VAPP_NETWORK_SETTINGS, DEFAULT_VM_NETWORK_SETTINGS);
        // Each VM test job is wrapped by vmJobConverter before it is collected.
        return vmReplicationIds.stream()
                .map(id -> jobFactory.mkVmFailoverTestJob(id, vmTestSettings))
                .map(vmJobConverter)
                .collect(Collectors.toList());
    }

    @Override
    protected List<Job<?>> prepareVappReplicationJobs(Set<String> vappReplicationIds, Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
        // The DefaultedMap gives any VM without an explicit network entry
        // DEFAULT_VM_NETWORK_SETTINGS instead of null.
        VappFailoverTestSettings vappTestSettings = new VappFailoverTestSettings(true, false, Collections.emptyMap(), null,
                null, DEFAULT_COPY_SECURITY_TAGS, DEFAULT_VAPP_NETWORK_SETTINGS, new DefaultedMap<>(DEFAULT_VM_NETWORK_SETTINGS));
        // vApp jobs receive vmJobConverter so it is applied to the VM jobs they create, not to the
        // vApp job itself.
        return vappReplicationIds.stream()
                .map(id -> jobFactory.mkVappFailoverTestJob(id, vappTestSettings, vmJobConverter))
                .collect(Collectors.toList());
    }


    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("failoverTest", "recoveryPlan", recoveryPlanId.toString());
    }
}
