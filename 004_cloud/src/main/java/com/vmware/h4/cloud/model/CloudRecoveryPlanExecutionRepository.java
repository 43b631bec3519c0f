/*
 * Binds the generic execution repository to the cloud execution entity.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;

public interface CloudRecoveryPlanExecutionRepository
        extends RecoveryPlanExecutionRepository<CloudRecoveryPlanExecutionEntity> {

    /**
     * Returns ids of executions with no end time whose plan has a null promptStepId; Spring Data
     * fills in #{#entityName}.
     */
    @Query("select e.id from #{#entityName} e join RecoveryPlanEntity r " +
            "on e.plan.id = r.id where r.executionInfo.promptStepId is null and e.execEnd is null")
    List<UUID> findUnfinishedExecutionIdsWithoutPromptStep();
}
