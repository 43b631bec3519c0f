/*
 * Spring Data repository for recovery steps whose JPQL queries read the step-to-replication link
 * entity to count, list or fetch the replications of a plan or step. Positional parameters follow
 * method argument order. Where present, a true allOwners flag disables the case-insensitive owner
 * filter.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryStepReplicationProjection;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepRepository;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;

public interface ManagerRecoveryStepRepository extends RecoveryStepRepository<ManagerRecoveryStepEntity> {

    /**
     * The left outer joins keep steps without links, but count(distinct) skips their null ids. For
     * example, two steps both holding replication A plus one holding B gives 2, and a plan with no
     * links gives 0.
     */
    @Query(value = "select count(distinct rel.replication.id) from ManagerRecoveryStepEntity rs " +
            "left outer join rs.replicationRelations rel " +
            "left outer join rel.replication r " +
            "where rs.recoveryPlan.id = ?1 " +
            "and (TRUE = ?3 or lower(r.owner) = lower( ?2 ))")
    int countReplicationsInPlan(UUID planId, String owner, boolean allOwners);

    /**
     * Counts distinct replications linked to one step, with the same owner rule as the plan count.
     */
    @Query(value = "select count(distinct r.id) from RecoveryStepReplicationEntity rel join rel.replication r where rel.recoveryStep.id = ?1 " +
                        "and (TRUE = ?3 or lower(r.owner) = lower( ?2 ))")
    int countReplicationsInStep(UUID stepId, String owner, boolean allOwners);

    /**
     * A null stepId matches every step of the plan, since the cast lets the null test bind. No
     * owner filter applies here.
     */
    @Query(value = "select distinct(rel.replication.id) from ManagerRecoveryStepEntity rs join rs.replicationRelations rel " +
                     "where rs.recoveryPlan.id = ?1 " +
                     "and (rs.id = ?2 or cast(?2 as text) is null)")
    Set<String> getPlanReplicationsIds(UUID planId, UUID stepId);

    /**
     * Returns one row per link, so a replication appears once for each step that holds it.
     */
    @Query(value = "select rs.id as stepId, r.id as replicationId, r.vmName as resourceName from RecoveryStepReplicationEntity rsr " +
                   "join rsr.recoveryStep rs " +
                   "join rsr.replication r " +
                   "where rs.recoveryPlan.id = ?1 " +
                   "and (rs.id = ?2 or cast(?2 as text) is null)" +
                   "and (TRUE = ?4 or lower(r.owner) = lower( ?3 ))")
    List<RecoveryStepReplicationProjection> getReplications(UUID planId, UUID stepId, String owner, boolean allOwners);

    /**
     * Returns the replication ids linked to any step of the plan other than stepId, or to every
     * step when stepId is null. A plain rs.id <> null would match nothing.
     */
    @Query(value = "select rsr.replication.id from RecoveryStepReplicationEntity rsr " +
                   "join rsr.recoveryStep rs " +
                   "join rsr.replication r " +
                   "where rs.recoveryPlan.id = ?1 " +
                   "and (rs.id <> ?2 or cast(?2 as text) is null)" +
                   "and (TRUE = ?4 or lower(r.owner) = lower( ?3 ))")
    Set<String> getReplicationsExcludingStep(UUID planId, UUID stepId, String owner, boolean allOwners);

    /**
     * Returns every link across all plans, with no plan or owner filter.
     */
    @Query(value = "select rs.id as stepId, r.id as replicationId, r.vmName as resourceName from RecoveryStepReplicationEntity rsr " +
                   "join rsr.recoveryStep rs " +
                   "join rsr.replication r")
    List<RecoveryStepReplicationProjection> getAllReplications();

    // Retrieves the step-replication relations of a plan, fetching the replications along
    @Query(value = "select rsr from RecoveryStepReplicationEntity rsr "
            + " join fetch rsr.replication r "
            + " where rsr.recoveryStep.recoveryPlan.id = ?1")
    List<RecoveryStepReplicationEntity> getStepsAndReplications(UUID planId);

}
