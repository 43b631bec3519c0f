/*
 * Declares the generic repository for step execution entities, bound by a subinterface. Its
 * queries follow the planExec association to group steps by plan execution, and they let callers
 * close out started but unfinished steps in bulk, find a step's run by execution and step id, list
 * unfinished step runs, and count step runs per execution.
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
 * Recovery Plan execution step repository, intended to be extended and parametrized by application.
 */
@NoRepositoryBean
public interface RecoveryPlanExecutionStepRepository<E extends RecoveryPlanExecutionStepEntityBase>
        extends JpaRepository<E, UUID>, JpaSpecificationExecutor<E> {

    /**
     * Only rows that have started (execStart set) and not finished (execEnd null) within the
     * listed executions are changed; unstarted steps keep their null times.
     */
    @Modifying
    @Query("update #{#entityName} ese set ese.execEnd = ?2, ese.isSkipped = ?3, ese.result = ?4 " +
            "where ese.execStart IS NOT NULL AND ese.execEnd is null and ese.planExec.id in ?1")
    void updateUnfinishedExecutionSteps(
            List<UUID> planExecIds,
            Date execEnd,
            boolean isSkipped,
            String result);

    /**
     * Derived query; Spring Data throws if more than one row matches, and returns empty if none
     * does.
     */
    Optional<E> findByPlanExecIdAndStepId(UUID planExecId, UUID stepId);

    /**
     * Returns ids of step runs with no end time, whether or not they have started.
     */
    @Query("select ese.id from #{#entityName} ese where ese.planExec.id = ?1 and ese.execEnd is null ")
    List<UUID> findAllStepExecIdsByPlanExecIdAndExecEndNull(UUID planExecId);

    /**
     * Derived count; it returns 0 for an unknown execution id.
     */
    int countByPlanExecId(UUID planExecId);

}
