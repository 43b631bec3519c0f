/*
 * Collects the resources that were validated and the results of validating them into one immutable
 * pair of sets. An instance is never changed to add data. Instead, merge and
 * addValidationResources each return a fresh object whose sets are the union of the inputs, so
 * earlier instances stay valid wherever they are shared.
 */
package com.vmware.h4.common.model.recoveryplan.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Since("4.7")
public class RecoveryPlanValidationResult {

    public final Set<ValidationResource> validationResources;
    public final Set<ValidationResult> validationResults;

    @JsonCreator
    public RecoveryPlanValidationResult(@JsonProperty("validationResources") Set<ValidationResource> validationResources,
                                        @JsonProperty("validationResults") Set<ValidationResult> validationResults) {
        // Wraps the given sets in read-only views; a null set, such as one from a missing JSON
        // key, throws NullPointerException here.
        this.validationResources = Collections.unmodifiableSet(validationResources);
        this.validationResults = Collections.unmodifiableSet(validationResults);
    }

    /**
     * Concatenates both sides' streams and collects them into unmodifiable sets, so duplicates by
     * equals collapse: resources {A, B} merged with {B, C} give {A, B, C}. A null element in
     * either set makes the collector throw NullPointerException.
     */
    public RecoveryPlanValidationResult merge(RecoveryPlanValidationResult transitionalValidationResult) {
        return new RecoveryPlanValidationResult(
                Stream.concat(this.validationResources.stream(), transitionalValidationResult.validationResources.stream()).collect(Collectors.toUnmodifiableSet()),
                Stream.concat(this.validationResults.stream(), transitionalValidationResult.validationResults.stream()).collect(Collectors.toUnmodifiableSet()));

    }

    public RecoveryPlanValidationResult addValidationResources(Set<ValidationResource> transitionalValidationResources) {
        // Reuses merge with an empty results set, so this instance's results carry over unchanged
        // and only the resources grow.
        return this.merge(new RecoveryPlanValidationResult(transitionalValidationResources, Collections.emptySet()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecoveryPlanValidationResult that = (RecoveryPlanValidationResult) o;
        return Objects.equals(validationResources, that.validationResources) &&
                Objects.equals(validationResults, that.validationResults);
    }

    @Override
    public int hashCode() {
        return Objects.hash(validationResources, validationResults);
    }

    @Override
    public String toString() {
        return "RecoveryPlanValidationResult{" +
                "validationResources=" + validationResources +
                ", validationResults=" + validationResults +
                '}';
    }
}
