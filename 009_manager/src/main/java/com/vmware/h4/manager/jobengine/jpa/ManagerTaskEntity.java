/*
 * JPA entity for manager tasks that adds nothing to the base fields, mapped to the task table with
 * an index on startTime and with field access.
 */
package com.vmware.h4.manager.jobengine.jpa;

import com.vmware.h4.common.job.jpa.TaskEntityBase;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(
      name = "task",
      indexes = {
            @Index(columnList = "startTime", name = "task_start_time_ix")
      }
)
@Access(AccessType.FIELD)
public class ManagerTaskEntity extends TaskEntityBase {
}
