/*
 * Describes one step of a recovery plan run as returned by the manager API, extending the base
 * step data with the recovery runs of the replications in that step. Jackson builds it through the
 * annotated constructor, which hands the ten step values to the base class and keeps the list.
 * Instances appear inside ManagerRecoveryPlanExecutionReport's executed and not-executed step
 * lists.
 */
package com.vmware.h4.manager.api.recoveryplan.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.model.recoveryplan.report.BaseRecoveryPlanExecutionStep;
import com.vmware.h4.common.model.recoveryplan.report.RecoveryExecution;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Since("4.4")
@ApiModel(description = "Represents the execution step of a recovery plan.")
public class ManagerRecoveryPlanExecutionStep extends BaseRecoveryPlanExecutionStep {

    @ApiModelProperty("Information about execution of recovery operation for replications in the step.")
    public final List<RecoveryExecution> recoveryExecutions;

    @JsonCreator
    public ManagerRecoveryPlanExecutionStep(
            @JsonProperty("stepId") final UUID stepId,
            @JsonProperty("sequence") final int sequence,
            @JsonProperty("name") final String name,
            @JsonProperty("delay") final long delay,
            @JsonProperty("prompt") final String prompt,
            @JsonProperty("execStart") final long execStart,
            @JsonProperty("execEnd") final long execEnd,
            @JsonProperty("waitedOnPrompt") final long waitedOnPrompt,
            @JsonProperty("isSkipped") final boolean isSkipped,
            @JsonProperty("result") final String result,
            @JsonProperty("recoveryExecutions") final List<RecoveryExecution> recoveryExecutions) {
        super(stepId, sequence, name, delay, prompt, execStart, execEnd, waitedOnPrompt, isSkipped, result);
        // The list is kept by reference as passed; null is allowed and compares equal only to
        // another null.
        this.recoveryExecutions = recoveryExecutions;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        // Equality needs the exact same class, then the base class's equals, then equal
        // recoveryExecutions lists compared in order.
        if (!super.equals(o)) { return false; }
        final ManagerRecoveryPlanExecutionStep that = (ManagerRecoveryPlanExecutionStep) o;
        return Objects.equals(recoveryExecutions, that.recoveryExecutions);
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the list so that objects equal under equals hash the same.
        return Objects.hash(super.hashCode(), recoveryExecutions);
    }

    @Override
    public String toString() {
        // Prints every inherited field directly, so the field names used here must stay in step
        // with those declared in the base class.
        return "ManagerRecoveryPlanExecutionStep{" +
                "stepId=" + stepId +
                ", sequence=" + sequence +
                ", name='" + name + '\'' +
                ", delay=" + delay +
                ", prompt='" + prompt + '\'' +
                ", execStart=" + execStart +
                ", execEnd=" + execEnd +
                ", waitedOnPrompt=" + waitedOnPrompt +
                ", isSkipped=" + isSkipped +
                ", result='" + result + '\'' +
                ", recoveryExecutions=" + recoveryExecutions +
                '}';
    }

}
