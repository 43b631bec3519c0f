/*
 * Carries the settings of a recovery step as a client supplies them, read from JSON through the
 * annotated constructor. Unlike the step info model, it has no id, sequence or state. Its delay is
 * a boxed Long, so an omitted delay arrives as null rather than 0. equals, hashCode and toString
 * cover the same four fields.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@ApiModel(description = "Settings of a recovery step.")
public class RecoveryStepSettings {

   /**
    * The non-null rule and the 1 to 255 character size apply only when a Bean Validation validator
    * checks the object. The constructor itself accepts any name, including null or an empty
    * string.
    */
   @NotNull
   @Size(min = 1, max = 255)
   @ApiModelProperty(
      value = "${recoveryStepSettings.name.description}",
      example = "${recoveryStepSettings.name.example}"
   )
   public final String name;

   @ApiModelProperty(
      value = "${recoveryStepSettings.delay.description}",
      example = "${recoveryStepSettings.delay.example}"
   )
   public final Long delay;

   @ApiModelProperty(
      value = "${recoveryStepSettings.prompt.description}",
      example = "${recoveryStepSettings.prompt.example}"
   )
   public final String prompt;

   @ApiModelProperty(
      value = "${recoveryStepSettings.replications.description}",
      example = "${recoveryStepSettings.replications.example}"
   )
   public final List<ReplicatedResource> replications;

   /**
    * Stores every value as given, keeping the caller's list reference without copying it, and
    * performs no checks.
    */
   @JsonCreator
   public RecoveryStepSettings(
      @JsonProperty("name") final String name,
      @JsonProperty("delay") final Long delay,
      @JsonProperty("prompt") final String prompt,
      @JsonProperty("replications") final List<ReplicatedResource> replications
   ) {
      this.name = name;
      this.delay = delay;
      this.prompt = prompt;
      this.replications = replications;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if ((o == null) || (this.getClass() != o.getClass())) {
         return false;
      }
      final RecoveryStepSettings that = (RecoveryStepSettings) o;
      // Every field, delay included, goes through Objects.equals. Two settings with null delay are
      // therefore equal, while null and 0L are not.
      return Objects.equals(this.name, that.name) &&
             Objects.equals(this.delay, that.delay) &&
             Objects.equals(this.prompt, that.prompt) &&
             Objects.equals(this.replications, that.replications);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.name, this.delay, this.prompt, this.replications);
   }

   @Override
   public String toString() {
      return "RecoveryStepSettings{" +
             "name='" + this.name + '\'' +
             ", delay=" + this.delay +
             ", prompt='" + this.prompt + '\'' +
             ", replications=" + this.replications +
             '}';
   }
}
