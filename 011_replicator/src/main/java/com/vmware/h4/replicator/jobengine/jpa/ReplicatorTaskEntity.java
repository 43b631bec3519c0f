/*
 * JPA entity for the task table, accessed by field, that extends the shared task base with a
 * managerId column.
 */
package com.vmware.h4.replicator.jobengine.jpa;

import com.vmware.h4.common.job.jpa.TaskEntityBase;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * The {@link Entity} used for the DB implementation of {@link com.vmware.h4.common.job.TaskRepo}. <em>Replicator Edition</em>
 */
@Entity
@Table(name = "task",
        indexes =  @Index(columnList = "startTime", name = "task_start_time_ix"))
@Access(AccessType.FIELD)
public class ReplicatorTaskEntity extends TaskEntityBase {
   /**
    * Peer id set by ReplicatorTaskRepo.initNewTask and used by its queries to restrict reads.
    */
   protected UUID managerId;

   public UUID getManagerId() {
      return managerId;
   }

   public void setManagerId(UUID managerId) {
      this.managerId = managerId;
   }
}
