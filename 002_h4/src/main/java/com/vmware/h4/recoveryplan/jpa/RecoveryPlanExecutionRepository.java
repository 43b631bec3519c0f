/*
 * Declares the generic repository for plan execution entities, bound by a subinterface. It can
 * list the ids of executions that have an end time, close out a set of executions in one bulk
 * update, and fetch a plan's most recently started execution.
 */
package com.vmware.h4.recoveryplan.jpa;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Recovery Plan execution repository, intended to be extended and parametrized by application.
 */
@NoRepositoryBean
public interface RecoveryPlanExecutionRepository<E extends RecoveryPlanExecutionEntityBase>
        extends JpaRepository<E, UUID>, JpaSpecificationExecutor<E> {

    /**
     * Selects only the ids of rows whose execEnd is set, so no entities are loaded.
     */
    @Query("select e.id from #{#entityName} e where e.execEnd is not null")
    List<UUID> findAllIdsByExecEndNotNull();

    /**
     * Sets end time, result and error on every listed id at once, whatever values they held
     * before; the bulk update skips the persistence context.
     */
    @Modifying
    @Query("update #{#entityName} e set e.execEnd = ?2, e.result = ?3, e.error = ?4 where e.id in ?1")
    void updateUnfinishedExecutions(List<UUID> ids, Date execEnd, String result, String error);

    /**
     * Derived query that orders by execStart descending and keeps the first row; it returns empty
     * when the plan has no executions.
     */
    Optional<E> findFirstByPlanIdOrderByExecStartDesc(UUID planId);

}
