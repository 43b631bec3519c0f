/*
 * Builds the cloud-side entities that RecoveryPlanExecutionRepoBase persists for recovery plan
 * executions, typed on VmReplication. It creates the plan execution, step execution and
 * per-replication recovery records, and it supplies the replication id and recovery-state lookups.
 * Each new entity is stamped with the current time, and fields not known at creation are passed as
 * null. Entity construction draws on the plan and replication repositories injected here, and on
 * step and execution repositories from the base class.
 */
package com.vmware.h4.cloud.repo;

import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.model.CloudRecoveryPlanExecutionEntity;
import com.vmware.h4.cloud.model.CloudRecoveryPlanExecutionRepository;
import com.vmware.h4.cloud.model.CloudRecoveryPlanExecutionStepEntity;
import com.vmware.h4.cloud.model.CloudRecoveryPlanReplicationRecoveryEntity;
import com.vmware.h4.cloud.model.CloudRecoveryPlanRepository;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.model.VmReplicationRepository;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionRepoBase;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class CloudRecoveryPlanExecutionRepo extends
        RecoveryPlanExecutionRepoBase<VmReplication, CloudRecoveryPlanExecutionEntity, CloudRecoveryPlanExecutionStepEntity, CloudRecoveryPlanReplicationRecoveryEntity> {

    @Autowired
    protected CloudRecoveryPlanRepository recoveryPlanRepo;

    @Autowired
    protected VmReplicationRepository vmReplicationRepo;

    @Autowired
    protected CloudRecoveryPlanExecutionRepository execRepository;

    /**
     * A missing replication raises VmReplicationNotFoundException rather than yielding null, so
     * callers never see an absent state for an unknown id.
     */
    protected String getReplicationRecoveryState(String replicationId) {
        return vmReplicationRepo.findById(replicationId).
                            map(r -> r.getRecoveryState()).
                            orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
    }

    @Override
    protected CloudRecoveryPlanExecutionEntity createPlanExecutionEntity(UUID executionId, RecoveryPlanOperation operation,
            RecoveryPlanInfo planInfo) {
        // The plan kind is stored as the string "MIGRATION" when planInfo.isMigration is set and
        // "RECOVERY" otherwise. The plan entity is fetched from recoveryPlanRepo by the plan info
        // id.
        return new CloudRecoveryPlanExecutionEntity(
                executionId,
                recoveryPlanRepo.getById(planInfo.id),
                planInfo.displayName,
                planInfo.description,
                planInfo.isMigration ? "MIGRATION" : "RECOVERY",
                planInfo.owner,
                new Date(),
                null,
                operation,
                null,
                null);
    }

    @Override
    protected CloudRecoveryPlanExecutionStepEntity createStepExecutionEntity(UUID executionId, UUID stepExecId,
            int execSequence, RecoveryStepInfo step, CloudRecoveryPlanExecutionEntity planExecutionEntity) {
        // The step sequence is computed as the number of steps already stored for this execution
        // plus one, so the first step gets 1, and a third step after two stored ones gets 3.
        // Because the count reads the repository, each step must be stored before the next is
        // created, or two steps share a number.
        return new CloudRecoveryPlanExecutionStepEntity(
                stepExecId,
                step.id,
                executionStepRepo.countByPlanExecId(executionId) + 1,
                step.name,
                step.delay,
                step.prompt,
                null,
                new Date(),
                null,
                false,
                null,
                executionRepo.getById(executionId));
    }

    @Override
    protected String getReplicationId(VmReplication replication) {
        return replication.id;
    }

    @Override
    protected CloudRecoveryPlanReplicationRecoveryEntity createReplicationRecoveryExecutionEntity(UUID recoveryId,
            VmReplication replication, CloudRecoveryPlanExecutionStepEntity stepExecutionEntity) {
        // Owner, VM name, vApp replication id, source vApp name and source site are copied from
        // the replication, so replication.sourceInfo must be non-null. The remaining result and
        // time fields start as null.
        return new CloudRecoveryPlanReplicationRecoveryEntity(recoveryId,
                replication.id,
                replication.vappReplicationId,
                replication.owner,
                replication.vmName,
                replication.sourceInfo.vappName,
                null,
                replication.sourceInfo.site,
                new Date(),
                null,
                null,
                null,
                null,
                stepExecutionEntity);
    }

    /**
     * Delegates to the execution repository query of the same name.
     */
    protected List<UUID> findUnfinishedExecutionIdsWithoutPromptStep() {
        return execRepository.findUnfinishedExecutionIdsWithoutPromptStep();
    }

}
