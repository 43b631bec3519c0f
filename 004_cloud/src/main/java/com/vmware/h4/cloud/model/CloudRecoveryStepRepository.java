/*
 * Declares the Spring Data JPA queries that read recovery steps together with the VM and vApp
 * replications linked to them. Each query is scoped to one plan, one step or every plan. Most
 * queries take an optional step id and an owner/includeAll pair. A null step id widens the query
 * to the whole plan, and a true includeAll switches off the case-insensitive owner match. The
 * fetch-join queries at the end load the link entities with their replications already attached.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.model.projection.VmRepIdVappRepIdProjection;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepReplicationProjection;
import com.vmware.h4.recoveryplan.jpa.RecoveryStepRepository;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;

/**
 * Repository used for recovery step entities
 */
public interface CloudRecoveryStepRepository extends RecoveryStepRepository<RecoveryStepEntity> {

   /**
    * Adds two distinct counts over a plan's steps: VM replications linked directly, and VM
    * replications inside linked vApp replications. The owner test sits in the outer-join ON
    * clause, so a replication that fails it joins as null and count ignores it. For example, say a
    * step links v1 (owner "a"), v2 ("b") and a vApp holding v3 ("A"). With owner "a" and
    * includeAll false the count is 1 + 1 = 2. With includeAll true it is 2 + 1 = 3. A replication
    * reached both directly and through a vApp counts once in each term.
    */
   @Query("select count(distinct vmr.id) + count(distinct vappvmr.id) "
         + "from RecoveryStepEntity rs "
         + "left outer join rs.vmReplicationRelations vmrel "
         + "left outer join vmrel.vmReplication vmr on (TRUE = ?3 or lower(vmr.owner) = lower( ?2 )) "
         + "left outer join rs.vappReplicationRelations vapprel "
         + "left outer join vapprel.vappReplication vappr "
         + "left outer join vappr.vmReplications vappvmr on (TRUE = ?3 or lower(vappvmr.owner) = lower( ?2 )) "
         + "where rs.recoveryPlan.id = ?1")
   public int countVmReplicationsInPlan(UUID planId, String owner, boolean includeAll);

   /**
    * Same as the plan count but for one step. The direct term counts the VM replications reached
    * through the step's relations.
    */
   @Query("select count(distinct vmr.id) + count(distinct vappvmr.id) "
         + "from RecoveryStepEntity rs "
         + "left outer join rs.vmReplicationRelations vmrel "
         + "left outer join vmrel.vmReplication vmr on (TRUE = ?3 or lower(vmr.owner) = lower( ?2 )) "
         + "left outer join rs.vappReplicationRelations vapprel "
         + "left outer join vapprel.vappReplication vappr "
         + "left outer join vappr.vmReplications vappvmr on (TRUE = ?3 or lower(vappvmr.owner) = lower( ?2 )) "
         + "where rs.id = ?1")
   public int countVmReplicationsInStep(UUID stepId, String owner, boolean includeAll);

   /**
    * Inner joins, so steps without direct VM links add nothing. Passing a null stepId makes the
    * cast test true and covers every step of the plan. No owner filter is applied.
    */
   @Query("select distinct(vmr.managerReplicationId) from RecoveryStepEntity rs "
         + "join rs.vmReplicationRelations vmrel join vmrel.vmReplication vmr "
         + "where rs.recoveryPlan.id = ?1 and (rs.id = ?2 or cast(?2 as text) is null)")
   public Set<String> getPlanVmReplicationsH4Ids(UUID planId, UUID stepId);

   /**
    * Same step rule as the direct variant, but it walks step, vApp replication and member VM
    * replications, and collects the members' manager replication ids.
    */
   @Query("select distinct(vmr.managerReplicationId) from RecoveryStepEntity rs "
         + "join rs.vappReplicationRelations vapprel join vapprel.vappReplication vappr join vappr.vmReplications vmr "
         + "where rs.recoveryPlan.id = ?1 and (rs.id = ?2 or cast(?2 as text) is null)")
   public Set<String> getPlanVappReplicationsH4Ids(UUID planId, UUID stepId);

   /**
    * Returns one row per step/VM-replication link. Unlike the count queries, the owner test is in
    * WHERE, so non-matching links are dropped rather than nulled.
    */
   @Query("select rs.id as stepId, vmr.id as replicationId, vmr.vmName as resourceName "
         + "from RecoveryStepVmReplicationEntity rsvm "
         + "inner join rsvm.recoveryStep rs "
         + "inner join rsvm.vmReplication vmr "
         + "where rs.recoveryPlan.id = ?1 and (rs.id = ?2 or cast(?2 as text) is null)"
         + "and (TRUE = ?4 or lower(vmr.owner) = lower( ?3 ))")
   public List<RecoveryStepReplicationProjection> getVmReplications(UUID planId, UUID stepId, String owner, boolean includeAll);

   /**
    * Filters on the vApp replication's owner, not on the owners of the VMs inside it.
    */
   @Query("select rs.id as stepId, vappr.id as replicationId, vappr.vAppDescriptor.name as resourceName "
         + "from RecoveryStepVappReplicationEntity rsvapp "
         + "inner join rsvapp.recoveryStep rs "
         + "inner join rsvapp.vappReplication vappr "
         + "where rs.recoveryPlan.id = ?1 and (rs.id = ?2 or cast(?2 as text) is null)"
         + "and (TRUE = ?4 or lower(vappr.owner) = lower( ?3 ))")
   public List<RecoveryStepReplicationProjection> getVappReplications(UUID planId, UUID stepId, String owner, boolean includeAll);

   /**
    * Inverts the step test: `rs.id <> ?2` keeps every step except the given one. A null stepId
    * keeps all steps.
    */
   @Query("select vmr.id as vmReplicationId, vmr.vAppReplication.id as vappReplicationId "
    +     "from RecoveryStepVmReplicationEntity rsvm "
    +     "join rsvm.recoveryStep rs join rsvm.vmReplication vmr "
    +     "where rs.recoveryPlan.id = ?1 and (rs.id <> ?2 or cast(?2 as text) is null)"
    +     "and (TRUE = ?4 or lower(vmr.owner) = lower( ?3 ))")
   public List<VmRepIdVappRepIdProjection> getVmReplicationsExcludingStep(UUID planId, UUID stepId, String owner, boolean includeAll);

   /**
    * Excludes the given step like the direct variant. The owner test applies to each member VM
    * replication, not to the enclosing vApp replication.
    */
   @Query("select vmr.id as vmReplicationId, vmr.vAppReplication.id as vappReplicationId "
         + "from RecoveryStepVappReplicationEntity rsvapp "
         + "join rsvapp.recoveryStep rs join rsvapp.vappReplication vappr join vappr.vmReplications vmr "
         + "where rs.recoveryPlan.id = ?1 and (rs.id <> ?2 or cast(?2 as text) is null)"
         + "and (TRUE = ?4 or lower(vmr.owner) = lower( ?3 ))")
   public List<VmRepIdVappRepIdProjection> getVmReplicationsForVappReplicationsExcludingStep(
      UUID planId, UUID stepId, String owner, boolean includeAll);

   /**
    * Spans every plan with no owner or step filter.
    */
   @Query("select rs.id as stepId, vmr.id as replicationId, vmr.vmName as resourceName "
      + "from RecoveryStepVmReplicationEntity rsvm "
      + "inner join rsvm.recoveryStep rs "
      + "inner join rsvm.vmReplication vmr ")
   List<RecoveryStepReplicationProjection> getAllVmReplications();

   @Query("select rs.id as stepId, vappr.id as replicationId, vappr.vAppDescriptor.name as resourceName "
      + "from RecoveryStepVappReplicationEntity rsvapp "
      + "inner join rsvapp.recoveryStep rs "
      + "inner join rsvapp.vappReplication vappr ")
   List<RecoveryStepReplicationProjection> getAllVappReplications();

   /**
    * `join fetch` is an inner join, so links whose VM replication has no vApp replication are left
    * out of the result.
    */
   @Query("select rsr from RecoveryStepVmReplicationEntity rsr "
      + " join fetch rsr.vmReplication vmr "
      + " join fetch vmr.vAppReplication vappr "
      + " where rsr.recoveryStep.recoveryPlan.id = ?1")
   public List<RecoveryStepVmReplicationEntity> getStepsAndVmReplications(UUID planId);

   /**
    * Fetching the vmReplications collection repeats each link once per member VM. Collecting into
    * a Set folds those repeats back to one entry per link.
    */
   @Query("select rsr from RecoveryStepVappReplicationEntity rsr "
      + " join fetch rsr.vappReplication vappr "
      + " join fetch vappr.vmReplications "
      + " where rsr.recoveryStep.recoveryPlan.id = ?1")
   public Set<RecoveryStepVappReplicationEntity> getStepsAndVappAndVmReplications(UUID planId);

}
