/*
 * Immutable request body carrying the settings for a new recovery plan, built by Jackson through
 * the annotated constructor and checked by Bean Validation annotations on its fields. equals,
 * hashCode and toString all cover the same four fields, so two requests holding identical values
 * compare equal and hash alike.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Since("4.3")
public class NewRecoveryPlanSettings {
    /**
     * Required and 1 to 255 characters long, so an empty string fails the minimum as surely as
     * null fails the presence check.
     */
    @NotNull
    @Size(min = 1, max = 255)
    public final String displayName;

    @Size(max = 255)
    public final String description;

    /**
     * A primitive, so an absent JSON property leaves it false rather than null under Jackson's
     * default handling.
     */
    public final boolean isMigration;

    /**
     * Boxed, so a request may omit it and leave it null; equals compares it null-safely through
     * Objects.equals.
     */
    public final Long scheduledSyncTime;

    @JsonCreator
    public NewRecoveryPlanSettings(@JsonProperty("displayName") final String displayName,
            @JsonProperty("description") final String description,
            @JsonProperty("isMigration") final boolean isMigration,
            @JsonProperty("scheduledSyncTime") final Long scheduledSyncTime) {
        this.displayName = displayName;
        this.description = description;
        this.isMigration = isMigration;
        this.scheduledSyncTime = scheduledSyncTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final NewRecoveryPlanSettings that = (NewRecoveryPlanSettings) o;
        return isMigration == that.isMigration &&
                Objects.equals(scheduledSyncTime, that.scheduledSyncTime) &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(description, that.description);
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
