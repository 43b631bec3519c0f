/*
 * Maps the shared task fields to the task table, with an index on startTime named
 * task_start_time_ix; field access makes JPA read the fields directly, not the getters.
 */
package com.vmware.h4.tunnel.jobengine.jpa;

import com.vmware.h4.common.job.jpa.TaskEntityBase;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(
        name = "task",
        indexes = {@Index(columnList = "startTime", name = "task_start_time_ix")}
)
@Access(AccessType.FIELD)
public class TunnelTaskEntity extends TaskEntityBase {
}
