/*
 * Wraps a list of RPO violation periods as a JSON-bound value object that Jackson builds through
 * the annotated constructor. Equality, hashing and the text form all depend on that single list.
 */
package com.vmware.h4.manager.api.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

/**
 * RPO Compliance data.
 */
@Since("4.4")
public class RpoComplianceData {
    /**
     * List of RPO Violation period.
     */
    public final List<RpoViolationPeriodInfo> rpoViolationPeriods;

    /**
     * Constructs {@link RpoComplianceData}
     *
     * @param rpoViolationPeriods The list of RPO violation periods
     */
    @JsonCreator
    public RpoComplianceData(
            @JsonProperty("rpoViolationPeriods") List<RpoViolationPeriodInfo> rpoViolationPeriods) {
        // The list reference is stored as given, so a null or empty list passes through unchanged,
        // and later changes to the caller's list show through this field.
        this.rpoViolationPeriods = rpoViolationPeriods;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RpoComplianceData that = (RpoComplianceData) o;
        // Objects.equals treats two null lists as equal; otherwise list equality compares elements
        // pairwise in order.
        return Objects.equals(rpoViolationPeriods, that.rpoViolationPeriods);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rpoViolationPeriods);
    }

    @Override
    public String toString() {
        return "RpoComplianceData{" +
                "rpoViolationPeriods=" + rpoViolationPeriods +
                '}';
    }

}
