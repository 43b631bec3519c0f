/*
 * JPA entity for the rp_execution_report table: a report of one plan run tied to a required plan.
 * The base class holds the start and end times, operation, result, report text and its version.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.recoveryplan.jpa.RecoveryPlanExecutionReportEntityBase;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "rp_execution_report")
@Access(AccessType.FIELD)
public class ManagerRecoveryPlanExecutionReportEntity extends RecoveryPlanExecutionReportEntityBase {

    /**
     * Non-null foreign key to the plan. Deleting the plan cascades to this report through the
     * plan's reportEntities mapping.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_recoveryplan"), nullable = false)
    protected ManagerRecoveryPlanEntity plan;

    public ManagerRecoveryPlanExecutionReportEntity() {
        // Empty constructor needed for JPA
    }

    public ManagerRecoveryPlanExecutionReportEntity(UUID id, ManagerRecoveryPlanEntity plan, Date execStart,
                Date execEnd, String operation, String result, String report, String reportVersion) {
        super(id, execStart, execEnd, operation, result, report, reportVersion);
        this.plan = plan;
    }

    public ManagerRecoveryPlanEntity getPlan() {
        return plan;
    }

    public void setPlan(ManagerRecoveryPlanEntity plan) {
        this.plan = plan;
    }

    /**
     * Prints the whole plan, including its steps, before the report fields, so the output grows
     * with the size of the plan.
     */
    @Override
    public String toString() {
        return "ManagerRecoveryPlanExecutionReportEntity{" + "plan=" + plan + ", id=" + id + ", execStart=" + execStart +
                ", execEnd=" + execEnd + ", operation='" + operation + '\'' + ", result='" + result + '\'' +
                ", report='" + report + '\'' + ", reportVersion='" + reportVersion + '\'' + '}';
    }
}
