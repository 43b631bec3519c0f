/*
 * Models one step of a recovery plan execution for the cloud API: the base step fields plus the
 * vApp recovery executions done in that step. Jackson creates it through the annotated
 * constructor, which passes the ten common fields to the base class and stores the list itself.
 * Instances sit inside the step lists of CloudRecoveryPlanExecutionReport, so their equals and
 * hashCode decide that report's equality.
 */
package com.vmware.h4.cloud.api.model.recoveryplan.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.model.recoveryplan.report.BaseRecoveryPlanExecutionStep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Since("4.4")
@ApiModel(description = "Represents the execution step of a recovery plan.")
public class CloudRecoveryPlanExecutionStep extends BaseRecoveryPlanExecutionStep {

    /**
     * Stored as the given reference; each vApp recovery run in this step has an entry here, and
     * entries are compared in list order.
     */
    @ApiModelProperty(value = "Information about execution of recovery operation for replications in the step.")
    public final List<VappRecoveryExecution> recoveryExecutions;

    @JsonCreator
    public CloudRecoveryPlanExecutionStep(
            @JsonProperty("stepId") UUID stepId,
            @JsonProperty("sequence") int sequence,
            @JsonProperty("name") String name,
            @JsonProperty("delay") long delay,
            @JsonProperty("prompt") String prompt,
            @JsonProperty("execStart") long execStart,
            @JsonProperty("execEnd") long execEnd,
            @JsonProperty("waitedOnPrompt") long waitedOnPrompt,
            @JsonProperty("isSkipped") boolean isSkipped,
            @JsonProperty("result") String result,
            @JsonProperty("recoveryExecutions") List<VappRecoveryExecution> recoveryExecutions) {
        // Argument order must match the base constructor; execStart, execEnd and waitedOnPrompt
        // are all long, so a wrong order would still compile.
        super(stepId, sequence, name, delay, prompt, execStart, execEnd, waitedOnPrompt, isSkipped, result);
        this.recoveryExecutions = recoveryExecutions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        // Base step fields are checked before recoveryExecutions, so a differing sequence or
        // result is enough to make two steps unequal.
        if (!super.equals(o))
            return false;
        CloudRecoveryPlanExecutionStep that = (CloudRecoveryPlanExecutionStep) o;
        return Objects.equals(recoveryExecutions, that.recoveryExecutions);
    }

    @Override
    public int hashCode() {
        // Includes the base hash so that equal steps hash alike, matching equals.
        return Objects.hash(super.hashCode(), recoveryExecutions);
    }

    @Override
    public String toString() {
        // Prints every base field plus recoveryExecutions, whose entries render through
        // VappRecoveryExecution.toString.
        return "CloudRecoveryPlanExecutionStep{" +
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
