/*
 * Defines the common fields recorded for one executed step of a recovery plan: its id and
 * sequence, configured delay and prompt, start and end times, time waited on the prompt, whether
 * it was skipped, and its result. Being abstract, it is created only through subclasses. The
 * annotated constructor maps each JSON property to the field of the same name. The Swagger
 * descriptions are written inline, and equals, hashCode and toString cover all ten fields.
 */
package com.vmware.h4.common.model.recoveryplan.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Base class representing the execution step of a recovery plan.
 */
@Since("4.4")
@ApiModel(description = "Base class representing the execution step of a recovery plan.")
public abstract class BaseRecoveryPlanExecutionStep {

   @ApiModelProperty(
      value = "The unique identifier of the step.",
      example = "70c4c1ac-54a5-4a05-b23e-b9ee580ce70c"
   )
   public final UUID stepId;

   @ApiModelProperty(
      value = "Step index that determines the order of the steps",
      example = "1"
   )
   public final int sequence;

   @ApiModelProperty(
      value = "The name of the recovery plan. Must be unique.",
      example = "Plan 1"
   )
   public final String name;

   /**
    * Per its description, measured in milliseconds and waited after the step before the next one
    * runs. With the example 0, the next step follows without waiting.
    */
   @ApiModelProperty(
      value = "Delay to wait after failover/migrate/test before executing next step measured in milliseconds.",
      example = "0"
   )
   public final long delay;

   @ApiModelProperty(
      value = "Message to wait the user to confirm before proceeding with next task.",
      example = "Are you sure you want to continue?"
   )
   public final String prompt;

   /**
    * With the example values, execEnd 1464261618370 minus execStart 1464261608370 gives 10000 ms,
    * a ten-second step. The constructor does not check that execEnd is not before execStart.
    */
   @ApiModelProperty(
      value = "The time when the step execution started. The time is specified as the difference, " +
              "measured in milliseconds, between the current time and midnight, January 1, 1970 UTC.",
      example = "1464261608370"
   )
   public final long execStart;

   @ApiModelProperty(
      value = "The time when the step execution completed. The time is specified as the difference, " +
              "measured in milliseconds, between the current time and midnight, January 1, 1970 UTC.",
      example = "1464261618370"
   )
   public final long execEnd;

   @ApiModelProperty(
      value = "The amount of time that elapsed between suspending on prompt and resuming execution. " +
              "If another recovery operation is executed rather than resuming the former one, " +
              "the elapsed time will be until that moment. Measured in milliseconds.",
      example = "5000"
   )
   public final long waitedOnPrompt;

   @ApiModelProperty(
      value = "Whether the step was skipped, i.e. it was already done in previous execution, so nothing" +
              " had to be done with it in the current execution.",
      example = "true"
   )
   public final boolean isSkipped;

   /**
    * Held as a plain String, so values other than SUCCEEDED and FAILED are not rejected here, and
    * comparisons are case-sensitive.
    */
   @ApiModelProperty(
      value =
         "The outcome of the step execution. Possible values are: [\"SUCCEEDED\", \"FAILED\"]",
      example = "SUCCEEDED"
   )
   public final String result;

   /**
    * Assigns all ten values unchanged. The primitive parameters take Jackson's default 0 or false
    * when their JSON properties are missing.
    */
   @JsonCreator
   public BaseRecoveryPlanExecutionStep(
      @JsonProperty("stepId") final UUID stepId,
      @JsonProperty("sequence") final int sequence,
      @JsonProperty("name") final String name,
      @JsonProperty("delay") final long delay,
      @JsonProperty("prompt") final String prompt,
      @JsonProperty("execStart") final long execStart,
      @JsonProperty("execEnd") final long execEnd,
      @JsonProperty("waitedOnPrompt") final long waitedOnPrompt,
      @JsonProperty("isSkipped") final boolean isSkipped,
      @JsonProperty("result") final String result
   ) {
      this.stepId = stepId;
      this.sequence = sequence;
      this.name = name;
      this.delay = delay;
      this.prompt = prompt;
      this.execStart = execStart;
      this.execEnd = execEnd;
      this.waitedOnPrompt = waitedOnPrompt;
      this.isSkipped = isSkipped;
      this.result = result;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      // getClass() returns the runtime subclass, so steps of different subclasses never compare
      // equal, even with the same ten field values.
      if ((o == null) || (this.getClass() != o.getClass())) {
         return false;
      }
      final BaseRecoveryPlanExecutionStep that = (BaseRecoveryPlanExecutionStep) o;
      // The six primitive fields are compared with == first, then the four reference fields with
      // Objects.equals, which treats two nulls as equal.
      return (this.sequence == that.sequence) &&
             (this.delay == that.delay) &&
             (this.execStart == that.execStart) &&
             (this.execEnd == that.execEnd) &&
             (this.waitedOnPrompt == that.waitedOnPrompt) &&
             (this.isSkipped == that.isSkipped) &&
             Objects.equals(this.stepId, that.stepId) &&
             Objects.equals(this.name, that.name) &&
             Objects.equals(this.prompt, that.prompt) &&
             Objects.equals(this.result, that.result);
   }

   @Override
   public int hashCode() {
      // Hashes the same ten fields equals compares, boxing the primitives inside Objects.hash, so
      // equal steps always share a hash code.
      return Objects
         .hash(this.stepId, this.sequence, this.name, this.delay, this.prompt, this.execStart, this.execEnd,
               this.waitedOnPrompt, this.isSkipped, this.result
         );
   }

   @Override
   public String toString() {
      // String fields are wrapped in single quotes and other values printed bare, so a null name
      // prints as 'null'.
      return "BaseRecoveryPlanExecutionStep{" +
             "stepId=" + this.stepId +
             ", sequence=" + this.sequence +
             ", name='" + this.name + '\'' +
             ", delay=" + this.delay +
             ", prompt='" + this.prompt + '\'' +
             ", execStart=" + this.execStart +
             ", execEnd=" + this.execEnd +
             ", waitedOnPrompt=" + this.waitedOnPrompt +
             ", isSkipped=" + this.isSkipped +
             ", result='" + this.result + '\'' +
             '}';
   }
}
