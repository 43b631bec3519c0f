/*
 * Declares the generic repository for recovery step entities, bound by a subinterface. Lookups
 * check the owning plan and its owner, sequence queries support ordering and range reads, and bulk
 * updates move 'RUNNING' steps to another state for one plan or for all plans.
 */
package com.vmware.h4.recoveryplan.jpa;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Recovery Plan step repository, intended to be extended and parametrized by application.
 */
@NoRepositoryBean
public interface RecoveryStepRepository<SE extends RecoveryStepEntityBase> extends JpaRepository<SE, UUID>,
        JpaSpecificationExecutor<SE> {

    /**
     * The step must belong to the given plan, so a real step id paired with another plan's id
     * returns empty; the owner check matches plans the same way findByIdAndOwner does.
     */
    @Query("select rs from #{#entityName} rs where rs.id = ?1 and rs.recoveryPlan.id = ?2 " +
            "and (lower(rs.recoveryPlan.owner) = lower( ?3 ) or TRUE = ?4)")
    Optional<SE> findByIdAndPlanIdAndOwner(UUID id, UUID planId, String owner, boolean ignoreOwner);

    /**
     * coalesce turns the null max of an empty plan into 0; steps with sequences 1, 2 and 5 yield
     * 5, and no steps yield 0.
     */
    @Query("select coalesce(max(rs.sequence), 0) from #{#entityName} rs where rs.recoveryPlan.id = ?1")
    int getMaxSequence(UUID planId);

    /**
     * Empty when no step has this id.
     */
    @Query("select rs.sequence from #{#entityName} rs where rs.id = ?1")
    Optional<Integer> getStepSequence(UUID id);

    /**
     * Limited to one plan; returns how many steps changed.
     */
    @Modifying
    @Query("update #{#entityName} rs set rs.state = ?2 where rs.recoveryPlan.id = ?1 and rs.state = 'RUNNING'")
    int updateRunningSteps(UUID planId, RecoveryPlanState state);

    /**
     * Both bounds are inclusive and results come back in ascending sequence order; a from value
     * above the to value matches nothing.
     */
    @Query("select rs from #{#entityName} rs where rs.recoveryPlan.id = ?1 and rs.sequence >= ?2" +
            " and rs.sequence <= ?3 order by rs.sequence")
    List<SE> findAllByPlanIdAndSequenceRangeInclusive(UUID planId, int fromSequence, int toSequence);

    /**
     * Not scoped to a plan, so it changes every running step in the table.
     */
    @Modifying
    @Query("update #{#entityName} rs set rs.state = ?1 where rs.state = 'RUNNING'")
    int updateStateForRunningSteps(RecoveryPlanState state);

    @Query("select rs from #{#entityName} rs where rs.recoveryPlan.id = ?1 order by rs.sequence")
    List<SE> findAllByRecoveryPlanIdOrderBySequence(UUID recoveryPlanId);

    /**
     * Derived query with no ordering, so when several steps share the state, which one is returned
     * is not defined.
     */
    Optional<SE> findFirstByRecoveryPlanIdAndState(UUID recoveryPlanId, RecoveryPlanState state);
}
