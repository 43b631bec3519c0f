/*
 * Spring Data repository for plan executions, adding one query for unfinished runs.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;

public interface ManagerRecoveryPlanExecutionRepository extends RecoveryPlanExecutionRepository<ManagerRecoveryPlanExecutionEntity> {

    /**
     * Returns the ids of executions with a null execEnd whose plan's executionInfo has a null
     * promptStepId. #{#entityName} resolves to this entity's name.
     */
    @Query(value="select e.id from #{#entityName} e " +
            "join ManagerRecoveryPlanEntity r on e.plan.id = r.id " +
            "where r.executionInfo.promptStepId is null and e.execEnd is null")
    public List<UUID> findUnfinishedExecutionIdsWithoutPromptStep();
}
