/*
 * Immutable request body for cloning a recovery plan, naming the copy and saying whether
 * replications are kept; Jackson builds it through the annotated constructor.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

import javax.validation.constraints.Size;

@Since("4.3")
public class RecoveryPlanCloneSettings {
    @Size(min = 1, max = 255)
    public final String displayName;

    /**
     * Boxed, so omitting it yields null, which stays distinct from an explicit false in equals and
     * hashCode.
     */
    public final Boolean keepReplications;

    @JsonCreator
    public RecoveryPlanCloneSettings(@JsonProperty("displayName") final String displayName,
            @JsonProperty("keepReplications") final Boolean keepReplications) {
        this.displayName = displayName;
        this.keepReplications = keepReplications;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final RecoveryPlanCloneSettings that = (RecoveryPlanCloneSettings) o;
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
