/*
 * Request payload for cloning a recovery plan. It holds an optional new display name and an
 * optional choice about keeping replications. Jackson fills both fields through the annotated
 * constructor, and equality, hashing and toString use both.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.constraints.Size;

@Since("4.3")
@ApiModel(description = "Settings used when cloning a recovery plan.")
public class RecoveryPlanCloneSettings {
    @Size(min = 1, max = 255)
    @ApiModelProperty(value = "${recoveryPlanCloneSettings.displayName.description}",
            example = "${recoveryPlanCloneSettings.displayName.example}")
    public final String displayName;

    /**
     * Boxed Boolean, so a request can leave the choice out as null, which is distinct from both
     * true and false.
     */
    @ApiModelProperty(value = "${recoveryPlanCloneSettings.keepReplications.description}",
        example = "${recoveryPlanCloneSettings.keepReplications.example}")
    public final Boolean keepReplications;

    @JsonCreator
    public RecoveryPlanCloneSettings(
        @JsonProperty("displayName") String displayName,
        @JsonProperty("keepReplications") Boolean keepReplications)
    {
        this.displayName = displayName;
        this.keepReplications = keepReplications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RecoveryPlanCloneSettings that = (RecoveryPlanCloneSettings) o;
        return Objects.equals(displayName, that.displayName) &&
                Objects.equals(keepReplications, that.keepReplications);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, keepReplications);
    }

    @Override
    public String toString() {
        return "RecoveryPlanCloneSettings{" +
                "displayName='" + displayName + '\'' +
                ", keepReplications=" + keepReplications +
                '}';
    }
}
