/*
 * Identifies one item that took part in a validation by ID, type, name and parent ID, exposed as
 * public final fields and built by Jackson through the annotated constructor. The type is kept as
 * a String. The nested ResouceType enum names four kinds, but the constructor accepts any text
 * without checking it against them.
 */
package com.vmware.h4.common.model.recoveryplan.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.7")
public class ValidationResource {

    public final String validationResourceId;
    public final String validationResourceType;
    public final String validationResourceName;
    public final String parentResourceId;

    public enum ResouceType {
        VM_REPLICATION,
        VAPP_REPLICATION,
        PLAN,
        STEP
    }

    /**
     * All four values are stored as given, and absent JSON keys become null.
     */
    @JsonCreator
    public ValidationResource(@JsonProperty("validationResourceId") String validationResourceId, @JsonProperty("validationResourceType") String validationResourceType, @JsonProperty("validationResourceName") String validationResourceName, @JsonProperty("parentResourceId") String parentResourceId) {
        this.validationResourceId = validationResourceId;
        this.validationResourceType = validationResourceType;
        this.validationResourceName = validationResourceName;
        this.parentResourceId = parentResourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ValidationResource that = (ValidationResource) o;
        // All four fields take part, so two entries that share an ID but differ in name or parent
        // stay separate elements of a Set, for example after RecoveryPlanValidationResult.merge.
        return Objects.equals(validationResourceId, that.validationResourceId) &&
                Objects.equals(validationResourceType, that.validationResourceType) &&
                Objects.equals(validationResourceName, that.validationResourceName) &&
                Objects.equals(parentResourceId, that.parentResourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(validationResourceId, validationResourceType, validationResourceName, parentResourceId);
    }

    @Override
    public String toString() {
        // Every field, including a null one, prints in single quotes, so a missing parent shows as
        // parentResourceId='null'.
        return "ValidationResource{" +
                "validationResourceId='" + validationResourceId + '\'' +
                ", validationResourceType='" + validationResourceType + '\'' +
                ", validationResourceName='" + validationResourceName + '\'' +
                ", parentResourceId='" + parentResourceId + '\'' +
                '}';
    }
}
