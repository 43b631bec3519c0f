/*
 * Wraps the list of ValidationError values returned for a bulk recovery settings check, and
 * Jackson builds it through the annotated constructor. Equality and hashing depend only on that
 * list, so two responses match when their lists hold equal errors in the same order.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.ValidationError;

import java.util.List;
import java.util.Objects;

@Since("4.6")
public class BulkRecoverySettingsValidationResponse {
    public final List<ValidationError> validationErrors;

    @JsonCreator
    public BulkRecoverySettingsValidationResponse(
            @JsonProperty("validationErrors") List<ValidationError> validationErrors) {
        this.validationErrors = validationErrors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BulkRecoverySettingsValidationResponse that = (BulkRecoverySettingsValidationResponse) o;
        return Objects.equals(validationErrors, that.validationErrors);
    }

    @Override
    public int hashCode() {
        // Objects.hash over one value gives 31 plus that value's hash, so a null list hashes to
        // 31.
        return Objects.hash(validationErrors);
    }

    @Override
    public String toString() {
        return "BulkRecoverySettingsValidationResponse{" +
                "validationErrors=" + validationErrors +
                '}';
    }
}
