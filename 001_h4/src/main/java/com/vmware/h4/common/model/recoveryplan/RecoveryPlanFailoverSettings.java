/*
 * Failover settings for a recovery plan that carry a single flag, validate, which Jackson sets
 * through the annotated constructor. Equality compares the flag, hashing boxes it through
 * Objects.hash, and toString prints it.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Since("4.7")
@ApiModel(description = "Failover settings to be used in a recovery plan.")
public class RecoveryPlanFailoverSettings {
    @ApiModelProperty(value = "${recoveryPlanFailoverSettings.validate.description}",
            example = "${recoveryPlanFailoverSettings.validate.example}")
    public final boolean validate;

    @JsonCreator
    public RecoveryPlanFailoverSettings(@JsonProperty("validate") boolean validate) {
        this.validate = validate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RecoveryPlanFailoverSettings that = (RecoveryPlanFailoverSettings) o;
        return validate == that.validate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(validate);
    }

    @Override
    public String toString() {
        return "RecoveryPlanFailoverSettings{" +
                "validate=" + validate +
                '}';
    }
}
