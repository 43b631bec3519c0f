/*
 * Holds the display name and description sent when updating a recovery plan. Jackson builds it
 * through the annotated constructor, and it is compared by value over both fields.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Since("4.3")
@ApiModel(description = "Settings used when updating a recovery plan.")
public class UpdateRecoveryPlanSettings {

   @NotNull
   @Size(min = 1, max = 255)
   @ApiModelProperty(
      value = "${updateRecoveryPlanSettings.displayName.description}",
      example = "${updateRecoveryPlanSettings.displayName.example}"
   )
   public final String displayName;

   /**
    * Description may be null, since only a maximum of 255 characters is declared. Both this rule
    * and the display name rules take effect only when a validator runs, not in the constructor.
    */
   @ApiModelProperty(
      value = "${updateRecoveryPlanSettings.description.description}",
      example = "${updateRecoveryPlanSettings.description.example}"
   )
   @Size(max = 255)
   public final String description;

   @JsonCreator
   public UpdateRecoveryPlanSettings(
      @JsonProperty("displayName") final String displayName,
      @JsonProperty("description") final String description
   ) {
      this.displayName = displayName;
      this.description = description;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if ((o == null) || (this.getClass() != o.getClass())) {
         return false;
      }
      final UpdateRecoveryPlanSettings that = (UpdateRecoveryPlanSettings) o;
      // Both strings are compared null-safely, so two settings with null descriptions and the same
      // display name are equal.
      return Objects.equals(this.displayName, that.displayName) &&
             Objects.equals(this.description, that.description);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.displayName, this.description);
   }

   @Override
   public String toString() {
      return "UpdateRecoveryPlanSettings{" +
             "displayName='" + this.displayName + '\'' +
             ", description='" + this.description + '\'' +
             '}';
   }
}
