/*
 * Records one validation check: when it ran, its outcome, the errors it found, which kind of check
 * it was and which resource it applies to. The outcome and the kind are kept as Strings, while the
 * nested Result and ValidationType enums name candidate values that the constructor does not
 * enforce. Instances are not changed in place; addErrors returns a new result with a larger error
 * set.
 */
package com.vmware.h4.common.model.recoveryplan.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@Since("4.7")
public class ValidationResult {

    public final long timestamp;
    public final String validationResult;
    public final Set<ApiError> validationErrors;
    public final String validationType;
    public final String validationResourceId;

    public enum Result {
        SUCCESS,
        FAILURE,
        WARN
    }

    public enum ValidationType {
        COMPUTER_NAME,
        INSTANCES,
        PLACEMENT,
        RECOVERY_SETTINGS,
        SRC_VM_TOOLS,
        EMPTY_PLAN,
        EMPTY_STEP,
        SRC_SITE_UP,
        VAPP_ALL_VMS
    }

    /**
     * validationErrors is kept by reference as given, so it may be null, or a set that the caller
     * still changes.
     */
    @JsonCreator
    public ValidationResult(@JsonProperty("timestamp") long timestamp, @JsonProperty("validationResult") String validationResult, @JsonProperty("validationErrors") Set<ApiError> validationErrors, @JsonProperty("validationType") String validationType, @JsonProperty("validationResourceId") String validationResourceId) {
        this.timestamp = timestamp;
        this.validationResult = validationResult;
        this.validationErrors = validationErrors;
        this.validationType = validationType;
        this.validationResourceId = validationResourceId;
    }

    /**
     * Copies the current errors into a new HashSet and adds the given ones, so duplicates by
     * ApiError equality collapse: {e1, e2} plus {e2, e3} gives {e1, e2, e3}. All other fields,
     * including timestamp, carry over unchanged. A null validationErrors or a null argument throws
     * NullPointerException.
     */
    public ValidationResult addErrors(Set<ApiError> errors) {
        Set<ApiError> combined = new HashSet<>(validationErrors);
        combined.addAll(errors);
        return new ValidationResult(timestamp, validationResult, combined, validationType, validationResourceId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValidationResult that = (ValidationResult) o;
        // The timestamp is part of equality, so the same check on the same resource, run at two
        // different times, gives two distinct Set elements.
        return timestamp == that.timestamp &&
                Objects.equals(validationResult, that.validationResult) &&
                Objects.equals(validationErrors, that.validationErrors) &&
                Objects.equals(validationType, that.validationType) &&
                Objects.equals(validationResourceId, that.validationResourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, validationResult, validationErrors, validationType, validationResourceId);
    }

    @Override
    public String toString() {
        return "ValidationResult{" +
                "timestamp=" + timestamp +
                ", validationResult=" + validationResult +
                ", validationErrors=" + validationErrors +
                ", validationType=" + validationType +
                ", validationResourceId=" + validationResourceId +
                '}';
    }
}
