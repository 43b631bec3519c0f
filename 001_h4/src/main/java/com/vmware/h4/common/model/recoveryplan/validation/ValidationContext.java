/*
 * Ties one ValidationResult to the name of a resource and an error resource ID, as an immutable
 * holder with value-based equality and no Jackson annotations.
 */
package com.vmware.h4.common.model.recoveryplan.validation;

import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.7")
public class ValidationContext {

    public final ValidationResult validationResult;
    public final String resourceName;
    public final String errorResourceId;

    /**
     * Stores all three values unchecked; any of them may be null, since equals and hashCode handle
     * nulls through Objects.
     */
    public ValidationContext(ValidationResult validationResult, String resourceName, String errorResourceId) {
        this.validationResult = validationResult;
        this.resourceName = resourceName;
        this.errorResourceId = errorResourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ValidationContext that = (ValidationContext) o;
        // Two contexts match only when their wrapped ValidationResults are also equal, and that
        // comparison in turn checks the timestamp and the error set.
        return Objects.equals(validationResult, that.validationResult) &&
                Objects.equals(resourceName, that.resourceName) &&
                Objects.equals(errorResourceId, that.errorResourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(validationResult, resourceName, errorResourceId);
    }

    @Override
    public String toString() {
        return "ValidationContext{" +
                "validationResult=" + validationResult +
                ", resourceName='" + resourceName + '\'' +
                ", errorResourceId='" + errorResourceId + '\'' +
                '}';
    }
}
