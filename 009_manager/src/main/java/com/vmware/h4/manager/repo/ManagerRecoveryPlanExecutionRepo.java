/*
 * Supplies the manager-side pieces that the generic recovery plan execution base needs. It builds
 * the plan execution entity, its step entities and one recovery entity per replication from plan,
 * step and ReplicationInfo data. Each new entity gets a start time of now, and its end, result and
 * error slots are left null. It also reads a replication's current recovery state and lists
 * unfinished executions that have no prompt step.
 */
package com.vmware.h4.manager.repo;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanInfo;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;
import com.vmware.h4.common.model.recoveryplan.RecoveryStepInfo;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.model.ManagerRecoveryPlanExecutionEntity;
import com.vmware.h4.manager.model.ManagerRecoveryPlanExecutionRepository;
import com.vmware.h4.manager.model.ManagerRecoveryPlanExecutionStepEntity;
import com.vmware.h4.manager.model.ManagerRecoveryPlanReplicationRecoveryEntity;
import com.vmware.h4.manager.model.ManagerRecoveryPlanRepository;
import com.vmware.h4.recoveryplan.RecoveryPlanExecutionRepoBase;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * A JPA implementation for recovery plan execution repository.
 */
@Repository
public class ManagerRecoveryPlanExecutionRepo extends RecoveryPlanExecutionRepoBase<ReplicationInfo, ManagerRecoveryPlanExecutionEntity,
        ManagerRecoveryPlanExecutionStepEntity, ManagerRecoveryPlanReplicationRecoveryEntity> {


    /**
     * Used to attach the stored plan entity to each new execution.
     */
    @Autowired
    protected ManagerRecoveryPlanRepository recoveryPlanRepo;

    /**
     * Source of replication records, including their destination state, for recovery state
     * lookups.
     */
    @Autowired
    protected ReplicationRepo replicationRepo;

    /**
     * Used only for the unfinished-execution query below.
     */
    @Autowired
    protected ManagerRecoveryPlanExecutionRepository execRepository;

    /********************************************  Functionality ********************************************/
    protected String getReplicationRecoveryState(String replicationId) {

       // An unknown replication ID gives null here and is turned into
       // ReplicationNotFoundException, so callers never get a null state string for a missing
       // replication.
       ReplicationInfo replicationInfo =  replicationRepo.findById(replicationId);
       if(replicationInfo == null) {
           throw new ReplicationNotFoundException(replicationId);
       }
       // The result is the toString text of the recovery state enum in the replication's
       // destination recovery info, e.g. COMPLETE.
       return replicationRepo.findById(replicationId).destinationState.recoveryInfo.recoveryState.toString();

    }


    @Override
    protected ManagerRecoveryPlanExecutionEntity createPlanExecutionEntity(UUID executionId, RecoveryPlanOperation operation, RecoveryPlanInfo planInfo) {

        // The plan type is stored as the string MIGRATION or RECOVERY, taken from isMigration. The
        // start time is now. getById returns a JPA reference to the manager plan entity.
        return new ManagerRecoveryPlanExecutionEntity(executionId, recoveryPlanRepo.getById(planInfo.id), planInfo.displayName, planInfo.description,
                planInfo.isMigration? "MIGRATION" : "RECOVERY", planInfo.owner, new Date(), null, operation, null, null);
    }

    /**
     * executionStepRepo and executionRepo are not declared here, so they come from the base class.
     */
    @Override
    protected ManagerRecoveryPlanExecutionStepEntity createStepExecutionEntity(UUID executionId, UUID stepExecId, int execSequence, RecoveryStepInfo step,
                                                                               ManagerRecoveryPlanExecutionEntity planExecutionEntity) {
        // The stored sequence is one more than the number of step rows already saved for this
        // execution, e.g. two earlier steps give 3; the step entity is linked to the execution by
        // a JPA reference.
        return new ManagerRecoveryPlanExecutionStepEntity(stepExecId, step.id, executionStepRepo.countByPlanExecId(executionId) + 1,
                step.name, step.delay, step.prompt, null, new Date(), null, false, null, executionRepo.getById(executionId));
    }

    /**
     * Lets the base class key replications by ID without knowing the ReplicationInfo type.
     */
    @Override
    protected String getReplicationId(ReplicationInfo replication) {
        return replication.id;
    }

    @Override
    protected ManagerRecoveryPlanReplicationRecoveryEntity createReplicationRecoveryExecutionEntity(UUID recoveryId, ReplicationInfo replication,
                                                                                                    ManagerRecoveryPlanExecutionStepEntity stepExecutionEntity) {

        // The recovery row takes owner, VM name and source site from the replication, starts now,
        // and leaves recovery state, end, result, error and warnings null; it is tied to its step
        // execution entity.
        return new ManagerRecoveryPlanReplicationRecoveryEntity(recoveryId, replication.id, replication.owner, replication.vmName, null,
                replication.settings.sourceLocation.site, new Date(), null, null, null, null, stepExecutionEntity);
    }

    /**
     * Delegates to a repository query and returns whatever ID list it produces.
     */
    protected List<UUID> findUnfinishedExecutionIdsWithoutPromptStep(){

       return execRepository.findUnfinishedExecutionIdsWithoutPromptStep();
    }

}
