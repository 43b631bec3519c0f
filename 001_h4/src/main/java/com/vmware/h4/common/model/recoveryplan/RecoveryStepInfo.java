/*
 * Holds a read-only snapshot of one recovery plan step: its identity, owning plan, sequence, name,
 * delay, prompt, state, recovered flag and replicated resources. Jackson builds instances through
 * the annotated constructor, which maps each JSON property to the parameter of the same name.
 * Swagger annotations describe each public field in the API model. equals, hashCode and toString
 * all walk the same nine fields, so instances compare by value.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents information related a step in a recovery plan.
 */
@Since("4.5")
@ApiModel(description = "Represents information related a step in a recovery plan.")
public class RecoveryStepInfo {

   @ApiModelProperty(
      value = "${recoveryStepInfo.id.description}",
      example = "${recoveryStepInfo.id.example}"
   )
   public final UUID id;

   @ApiModelProperty(
      value = "${recoveryStepInfo.recoveryPlanId.description}",
      example = "${recoveryStepInfo.recoveryPlanId.example}"
   )
   public final UUID recoveryPlanId;

   /**
    * Primitive int, so a JSON body that omits sequence gives 0 rather than null under Jackson's
    * default handling of missing creator properties. The same holds for delay and isRecovered.
    */
   @ApiModelProperty(
      value = "${recoveryStepInfo.sequence.description}",
      example = "${recoveryStepInfo.sequence.example}"
   )
   public final int sequence;

   @ApiModelProperty(
      value = "${recoveryStepInfo.name.description}",
      example = "${recoveryStepInfo.name.example}"
   )
   public final String name;

   @ApiModelProperty(
      value = "${recoveryStepInfo.delay.description}",
      example = "${recoveryStepInfo.delay.example}"
   )
   public final long delay;

   @ApiModelProperty(
      value = "${recoveryStepInfo.prompt.description}",
      example = "${recoveryStepInfo.prompt.example}"
   )
   public final String prompt;

   @ApiModelProperty(
      value = "${recoveryStepInfo.state.description}",
      example = "${recoveryStepInfo.state.example}"
   )
   public final RecoveryPlanState state;

   @ApiModelProperty(
      value = "${recoveryStepInfo.isRecovered.description}",
      example = "${recoveryStepInfo.isRecovered.example}"
   )
   public final boolean isRecovered;

   /**
    * The constructor stores the caller's list reference without copying it. The field is final but
    * the list contents are not, so later changes to that list show up in equals, hashCode and
    * toString.
    */
   @ApiModelProperty(
      value = "${recoveryStepInfo.replications.description}",
      example = "${recoveryStepInfo.replications.example}"
   )
   public final List<ReplicatedResource> replications;

   /**
    * Assigns each argument unchanged, with no null checks or validation. The JsonProperty names
    * fix the JSON keys, so renaming a field alone does not change them.
    */
   @JsonCreator
   public RecoveryStepInfo(
      @JsonProperty("id") final UUID id,
      @JsonProperty("recoveryPlanId") final UUID recoveryPlanId,
      @JsonProperty("sequence") final int sequence,
      @JsonProperty("name") final String name,
      @JsonProperty("delay") final long delay,
      @JsonProperty("prompt") final String prompt,
      @JsonProperty("state") final RecoveryPlanState state,
      @JsonProperty("isRecovered") final boolean isRecovered,
      @JsonProperty("replications") final List<ReplicatedResource> replications
   ) {
      this.id = id;
      this.recoveryPlanId = recoveryPlanId;
      this.sequence = sequence;
      this.name = name;
      this.delay = delay;
      this.prompt = prompt;
      this.state = state;
      this.isRecovered = isRecovered;
      this.replications = replications;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      // Comparing exact classes rather than using instanceof means an instance of a subclass never
      // equals a RecoveryStepInfo with the same fields.
      if ((o == null) || (this.getClass() != o.getClass())) {
         return false;
      }
      final RecoveryStepInfo that = (RecoveryStepInfo) o;
      // Primitives are compared with == before the Objects.equals calls, which treat two nulls as
      // equal. state uses ==, so two null states also match. replications matches only when both
      // lists hold equal elements in the same order.
      return (this.sequence == that.sequence) &&
             (this.delay == that.delay) &&
             (this.isRecovered == that.isRecovered) &&
             Objects.equals(this.id, that.id) &&
             Objects.equals(this.recoveryPlanId, that.recoveryPlanId) &&
             Objects.equals(this.name, that.name) &&
             Objects.equals(this.prompt, that.prompt) &&
             (this.state == that.state) &&
             Objects.equals(this.replications, that.replications);
   }

   @Override
   public int hashCode() {
      // Covers exactly the fields equals compares, so equal objects hash alike; a field added to
      // one method must be added to the other. Null fields contribute 0 inside Objects.hash.
      return Objects.hash(this.id, this.recoveryPlanId, this.sequence, this.name, this.delay, this.prompt, this.state,
                          this.isRecovered, this.replications
      );
   }

   @Override
   public String toString() {
      return "RecoveryStepInfo{" +
             "id=" + this.id +
             ", recoveryPlanId=" + this.recoveryPlanId +
             ", sequence=" + this.sequence +
             ", name='" + this.name + '\'' +
             ", delay=" + this.delay +
             ", prompt='" + this.prompt + '\'' +
             ", state=" + this.state +
             ", isRecovered=" + this.isRecovered +
             ", replications=" + this.replications +
             '}';
   }
}
