/*
 * Spring Data repository for manager task entities that adds a single query: running replication
 * tasks whose workflow type is start or one of the two switch types.
 */
package com.vmware.h4.manager.jobengine.jpa;

import com.vmware.h4.common.job.jpa.JpaTaskRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface JpaManagerTaskRepository extends JpaTaskRepository<ManagerTaskEntity> {

   /**
    * State, resource type and workflow type are matched as exact string literals, so tasks stored
    * with other casing are not returned.
    */
   @Query("select t from ManagerTaskEntity t " +
           "where t.state = 'RUNNING' and t.workflowInfoEntity.resourceType = 'replication' " +
           "and t.workflowInfoEntity.type in ('start', 'switchSourceReplicator', 'switchDestinationReplication')")
   List<ManagerTaskEntity> getRunningStartAndSwitchTasks();
}
