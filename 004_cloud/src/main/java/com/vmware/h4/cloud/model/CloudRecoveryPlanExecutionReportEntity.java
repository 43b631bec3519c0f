/*
 * Stores an execution report of a recovery plan in table rp_execution_report, adding a required
 * link to the plan on top of the report fields (times, operation, result, report text and version)
 * that the base class holds.
 */
package com.vmware.h4.cloud.model;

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
public class CloudRecoveryPlanExecutionReportEntity extends RecoveryPlanExecutionReportEntityBase {

    /**
     * The join column is non-null, so a report row can't be stored without a plan; the constraint
     * name fk_recoveryplan is the same one the execution entity uses for its plan column.
     */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "fk_recoveryplan"), nullable = false)
    protected RecoveryPlanEntity plan;

    /**
     * No-argument constructor that JPA needs.
     */
    public CloudRecoveryPlanExecutionReportEntity() {
        // empty
    }

    public CloudRecoveryPlanExecutionReportEntity(UUID id, RecoveryPlanEntity plan, Date execStart, Date execEnd, String operation, String result,
                                             String report, String reportVersion) {
        super(id, execStart, execEnd, operation, result, report, reportVersion);
        this.plan = plan;
    }

    public RecoveryPlanEntity getPlan() {
        return plan;
    }

    public void setPlan(RecoveryPlanEntity plan) {
        this.plan = plan;
    }

    @Override
    public String toString() {
        // Includes the plan's full string, not only its id.
        return "CloudRecoveryPlanExecutionReportEntity{" +
                "plan=" + plan +
                ", id=" + id +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", operation='" + operation + '\'' +
                ", result='" + result + '\'' +
                ", report='" + report + '\'' +
                ", reportVersion='" + reportVersion + '\'' +
                '}';
    }
}
