/*
 * Spring Data JPA queries on replicator task entities, with boolean flags that switch the user and
 * manager filters off.
 */
package com.vmware.h4.replicator.jobengine.jpa;

import com.vmware.h4.common.job.jpa.JpaTaskRepository;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;

public interface JpaReplicatorTaskRepository extends JpaTaskRepository<ReplicatorTaskEntity> {

   /**
    * Each filter passes a row when its column equals the given value or its flag is true; with
    * both flags true, the query reduces to t.id in the list.
    */
   @Query(    "select t from ReplicatorTaskEntity t where " +
              "(t.username = ?1 or TRUE = ?2) and " +
              "(t.managerId = ?3 or TRUE = ?4) and " +
              "t.id in ?5")
   List<ReplicatorTaskEntity> bulkFind(String username, boolean isAdmin, UUID managerId, boolean isManager,
                                       List<UUID> tasks);

   @Query(    "select t from ReplicatorTaskEntity t where " +
              "t.id = ?1 and " +
              "(t.username = ?2 or TRUE = ?3) and "+
              "(t.managerId = ?4 or TRUE = ?5)")
   public ReplicatorTaskEntity findByIdAndManager(UUID id, String username, boolean isAdmin, UUID manager,
      boolean isManager);

   /**
    * The first argument is compared with the workflow type, not with a resource id; the result
    * holds distinct resource ids.
    */
   @Query(   "select distinct t.workflowInfoEntity.resourceId from ReplicatorTaskEntity t where " +
             "t.workflowInfoEntity.type = ?1 and t.state = ?2")
   Set<String> findAllResourceIdsByTypeAndState(String resourceId, String state);
}
