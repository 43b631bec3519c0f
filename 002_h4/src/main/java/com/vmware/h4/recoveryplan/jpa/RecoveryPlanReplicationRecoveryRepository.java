/*
 * Declares the generic repository for replication recovery entities, bound by a subinterface, with
 * two lookups for rows whose execEnd is still null: one limited to a set of step executions, and
 * one across all rows.
 */
package com.vmware.h4.recoveryplan.jpa;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Recovery Plan replication recovery repository, intended to be extended and parametrized by application.
 */
@NoRepositoryBean
public interface RecoveryPlanReplicationRecoveryRepository<E extends RecoveryPlanReplicationRecoveryEntityBase>
        extends JpaRepository<E, UUID>, JpaSpecificationExecutor<E> {

    /**
     * Matches by the stepExec association's id and keeps only rows whose execEnd is null.
     */
    @Query(
            "select re from #{#entityName} re " +
            "where re.stepExec.id in ?1 and re.execEnd is null")
    List<E> findAllByExecEndNullAndExecStepId(List<UUID> stepExecIds);

    /**
     * Not scoped to any plan or step, so it returns every unfinished row in the table.
     */
    @Query("select re from #{#entityName} re where re.execEnd is null")
    List<E> findAllByExecEndNull();

}
