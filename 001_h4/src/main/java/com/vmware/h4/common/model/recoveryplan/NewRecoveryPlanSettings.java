/*
 * Request payload with the settings for a new recovery plan: a display name, an optional
 * description, a migration flag and an optional scheduled sync time. Jackson builds it through the
 * annotated constructor, and Bean Validation constraints on the fields limit the lengths of the
 * name and the description. Equality, hashing and toString cover all four fields.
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
@ApiModel(description = "Represents the settings for a recovery plan.")
public class NewRecoveryPlanSettings {
    /**
     * Must be non-null and 1 to 255 characters long, but only when a Bean Validation validator
     * runs on the object; the constructor itself does not check it.
     */
    @NotNull
    @Size(min = 1, max = 255)
    @ApiModelProperty(value = "${newRecoveryStepSettings.displayName.description}",
            example = "${newRecoveryStepSettings.displayName.example}")
    public final String displayName;

    @ApiModelProperty(value = "${newRecoveryStepSettings.description.description}",
        example = "${newRecoveryStepSettings.description.example}")
    @Size(max = 255)
    public final String description;

    /**
     * This is a primitive boolean, so under Jackson's default handling a JSON body without
     * isMigration yields false, not null.
     */
    @ApiModelProperty(value = "${newRecoveryStepSettings.isMigration.description}",
            example = "${newRecoveryStepSettings.isMigration.example}")
    public final boolean isMigration;

    /**
     * Boxed Long, so a missing sync time stays null, unlike the primitive long in
     * RecoveryPlanInfo.
     */
    @ApiModelProperty(value = "${newRecoveryStepSettings.scheduledSyncTime.description}",
        example = "${newRecoveryStepSettings.scheduledSyncTime.example}")
    public final Long scheduledSyncTime;

    @JsonCreator
    public NewRecoveryPlanSettings(
        @JsonProperty("displayName") String displayName,
        @JsonProperty("description") String description,
        @JsonProperty("isMigration") boolean isMigration,
        @JsonProperty("scheduledSyncTime") Long scheduledSyncTime)
    {
        this.displayName = displayName;
        this.description = description;
        this.isMigration = isMigration;
        this.scheduledSyncTime = scheduledSyncTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NewRecoveryPlanSettings that = (NewRecoveryPlanSettings) o;
        // The primitive flag is compared with == and the nullable fields with Objects.equals, so
        // two null descriptions count as equal.
        return isMigration == that.isMigration &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(description, that.description) &&
                Objects.equals(scheduledSyncTime, that.scheduledSyncTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, description, isMigration, scheduledSyncTime);
    }

    @Override
    public String toString() {
        return "NewRecoveryPlanSettings{" +
                "displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", isMigration=" + isMigration +
                ", scheduledSyncTime=" + scheduledSyncTime +
                '}';
    }
}
