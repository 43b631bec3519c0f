/*
 * Describes one execution of a recovery plan as returned by the manager API: the plan and run
 * details held by the base class, plus two lists of steps, those run and those not run. Jackson
 * builds it from JSON through the annotated constructor. That constructor passes the twelve run
 * and plan values up to the base class and keeps the two lists itself. Equality, hashing and text
 * output add the two lists to what the base class provides.
 */
package com.vmware.h4.manager.api.recoveryplan.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.model.recoveryplan.report.BaseRecoveryPlanExecutionReport;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Since("4.6")
@ApiModel(description = "Represents the execution report of a recovery plan.")
public class ManagerRecoveryPlanExecutionReport extends BaseRecoveryPlanExecutionReport {

    @ApiModelProperty(value = "${managerRecoveryPlanExecutionInfo.executedSteps.description}",
            example = "${managerRecoveryPlanExecutionInfo.executedSteps.example}")
    public final List<ManagerRecoveryPlanExecutionStep> executedSteps;

    @ApiModelProperty(value = "${managerRecoveryPlanExecutionInfo.notExecutedSteps.description}",
            example = "${managerRecoveryPlanExecutionInfo.notExecutedSteps.example}")
    public final List<ManagerRecoveryPlanExecutionStep> notExecutedSteps;

    @JsonCreator
    public ManagerRecoveryPlanExecutionReport(
            @JsonProperty("executionId") final UUID executionId,
            @JsonProperty("site") final String site,
            @JsonProperty("operation") final String operation,
            @JsonProperty("planId") final UUID planId,
            @JsonProperty("planName") final String planName,
            @JsonProperty("planDescription") final String planDescription,
            @JsonProperty("planType") final String planType,
            @JsonProperty("planOwner") final String planOwner,
            @JsonProperty("execStart") final long execStart,
            @JsonProperty("execEnd") final long execEnd,
            @JsonProperty("result") final String result,
            @JsonProperty("error") final ApiError error,
            @JsonProperty("executedSteps") final List<ManagerRecoveryPlanExecutionStep> executedSteps,
            @JsonProperty("notExecutedSteps") final List<ManagerRecoveryPlanExecutionStep> notExecutedSteps) {
        super(executionId, site, operation, planId, planName, planDescription, planType, planOwner, execStart, execEnd, result, error);
        // The lists are stored by reference, not copied, so a caller that later changes a list it
        // passed in changes this report as well; a null list stays null.
        this.executedSteps = executedSteps;
        this.notExecutedSteps = notExecutedSteps;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        // The report is equal only when the base class's equals also accepts o, on top of the
        // exact class check above.
        if (!super.equals(o)) { return false; }
        final ManagerRecoveryPlanExecutionReport that = (ManagerRecoveryPlanExecutionReport) o;
        // List equality is order-sensitive, so the same steps in a different order make two
        // reports unequal.
        return Objects.equals(executedSteps, that.executedSteps) &&
                Objects.equals(notExecutedSteps, that.notExecutedSteps);
    }

    @Override
    public int hashCode() {
        // Built from the base hash plus both lists, which matches the fields equals checks in this
        // class.
        return Objects.hash(super.hashCode(), executedSteps, notExecutedSteps);
    }

    @Override
    public String toString() {
        // error is printed through ApiError's toString and shown in quotes; a null error prints as
        // 'null'.
        return "ManagerRecoveryPlanExecutionReport{" +
                "executionId=" + executionId +
                ", site='" + site + '\'' +
                ", operation='" + operation + '\'' +
                ", planId=" + planId +
                ", planName='" + planName + '\'' +
                ", planDescription='" + planDescription + '\'' +
                ", planType='" + planType + '\'' +
                ", planOwner='" + planOwner + '\'' +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", result='" + result + '\'' +
                ", error='" + error + '\'' +
                ", executedSteps=" + executedSteps +
                ", notExecutedSteps=" + notExecutedSteps +
                '}';
    }

}
