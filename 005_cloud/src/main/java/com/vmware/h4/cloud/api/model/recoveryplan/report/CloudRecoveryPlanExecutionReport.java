/*
 * Holds a recovery plan execution report as an immutable API model. It combines the inherited base
 * report fields with two lists of cloud steps: one for steps that ran and one for steps that did
 * not. Jackson builds instances through the annotated constructor, which forwards the common
 * fields to the base class and keeps the two lists itself. equals, hashCode and toString each
 * combine the base state with both lists, so the step lists count toward equality along with the
 * base fields.
 */
package com.vmware.h4.cloud.api.model.recoveryplan.report;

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

/**
 * Represents the execution report of a recovery plan.
 */
@Since("4.4")
@ApiModel(description = "Represents the execution report of a recovery plan.")
public class CloudRecoveryPlanExecutionReport extends BaseRecoveryPlanExecutionReport {

    /**
     * Steps that ran in this execution; the constructor stores the given list reference, so a null
     * or empty list is kept as is.
     */
    @ApiModelProperty(value = "${cloudRecoveryPlanExecutionInfo.executedSteps.description}",
            example = "${cloudRecoveryPlanExecutionInfo.executedSteps.example}")
    public final List<CloudRecoveryPlanExecutionStep> executedSteps;

    /**
     * Steps of the plan that were not run, held the same way as executedSteps and compared
     * separately from it.
     */
    @ApiModelProperty(value = "${cloudRecoveryPlanExecutionInfo.notExecutedSteps.description}",
            example = "${cloudRecoveryPlanExecutionInfo.notExecutedSteps.example}")
    public final List<CloudRecoveryPlanExecutionStep> notExecutedSteps;

    /**
     * Each parameter is bound by its JSON property name, so renaming a parameter leaves the wire
     * format unchanged, but changing an annotation value does not.
     */
    @JsonCreator
    public CloudRecoveryPlanExecutionReport(
            @JsonProperty("executionId") UUID executionId,
            @JsonProperty("site") String site,
            @JsonProperty("operation") String operation,
            @JsonProperty("planId") UUID planId,
            @JsonProperty("planName") String planName,
            @JsonProperty("planDescription") String planDescription,
            @JsonProperty("planType") String planType,
            @JsonProperty("planOwner") String planOwner,
            @JsonProperty("execStart") long execStart,
            @JsonProperty("execEnd") long execEnd,
            @JsonProperty("result") String result,
            @JsonProperty("error") ApiError error,
            @JsonProperty("executedSteps") List<CloudRecoveryPlanExecutionStep> executedSteps,
            @JsonProperty("notExecutedSteps") List<CloudRecoveryPlanExecutionStep> notExecutedSteps) {
        // The twelve common fields go to the base class in this exact order; swapping two
        // same-typed arguments such as execStart and execEnd would compile and silently swap their
        // values.
        super(executionId, site, operation, planId, planName, planDescription, planType, planOwner, execStart, execEnd, result, error);
        this.executedSteps = executedSteps;
        this.notExecutedSteps = notExecutedSteps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        // Base fields are compared first, so two reports with equal step lists but different
        // execution ids are unequal.
        if (!super.equals(o))
            return false;
        CloudRecoveryPlanExecutionReport that = (CloudRecoveryPlanExecutionReport) o;
        // List equality is order-sensitive: the same steps in a different order make the reports
        // unequal.
        return Objects.equals(executedSteps, that.executedSteps) &&
                Objects.equals(notExecutedSteps, that.notExecutedSteps);
    }

    @Override
    public int hashCode() {
        // Folds the base hash into the result so it stays consistent with equals, which also
        // checks the base fields.
        return Objects.hash(super.hashCode(), executedSteps, notExecutedSteps);
    }

    @Override
    public String toString() {
        // Reads the inherited fields directly, so they must stay visible to this subclass; error
        // is printed inside quotes using its own toString.
        return "CloudRecoveryPlanExecutionReport{" +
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
