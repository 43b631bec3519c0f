/*
 * Declares the generic repository for recovery plan entities, bound by a subinterface. It adds an
 * owner-checked lookup by id and bulk JPQL reads and writes on the embedded execution info: the
 * suspend flag, and a state reset for every running plan. The bulk updates skip the persistence
 * context and do not bump the @Version column.
 */
package com.vmware.h4.recoveryplan.jpa;

import com.vmware.h4.common.model.recoveryplan.RecoveryPlanState;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Recovery Plan repository, intended to be extended and parametrized by application.
 */
@NoRepositoryBean
public interface RecoveryPlanRepository<RP extends RecoveryPlanEntityBase> extends JpaRepository<RP, UUID>,
        JpaSpecificationExecutor<RP> {

    /**
     * The owner comparison ignores case, for example "Admin" matches "admin"; passing ignoreOwner
     * as true returns the plan for any owner. A null owner on either side makes lower() yield
     * null, so such rows match only when ignoreOwner is true.
     */
    @Query("select rp from #{#entityName} rp where rp.id = ?1 and (lower(rp.owner) = lower( ?2 ) or TRUE = ?3)")
    Optional<RP> findByIdAndOwner(UUID id, String owner, boolean ignoreOwner);

    /**
     * Writes the flag directly in the database, so an already loaded entity keeps its old value
     * until it is refreshed.
     */
    @Modifying
    @Query("update #{#entityName} rp set rp.executionInfo.isSuspendRequested = ?2 where rp.id = ?1")
    void setSuspendRequested(UUID id, boolean suspendRequested);

    /**
     * Empty when no plan has this id.
     */
    @Query("select rp.executionInfo.isSuspendRequested from #{#entityName} rp where rp.id = ?1")
    Optional<Boolean> isSuspendRequested(UUID id);

    /**
     * Matches every plan in the 'RUNNING' state, which relies on EnumType.STRING storing constant
     * names, and returns how many rows changed.
     */
    @Modifying
    @Query("update #{#entityName} rp set rp.executionInfo.state = ?1, rp.executionInfo.lastError = ?2" +
            " where rp.executionInfo.state = 'RUNNING'")
    int updateStateAndApiErrorForRunningPlans(RecoveryPlanState state, String lastError);

}
