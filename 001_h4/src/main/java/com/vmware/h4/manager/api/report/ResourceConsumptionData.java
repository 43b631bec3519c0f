package com.vmware.h4.manager.api.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Summary of resources consumed in a period.
 */
@Since("4.6")
public class ResourceConsumptionData {
    /**
     * Total data transferred in bytes.
     */
    public final long totalDataTransferred;
    /**
     * Constructs a new {@link ResourceConsumptionData}
     *
     * @param totalDataTransferred The total data transferred in bytes
     */
    @JsonCreator
    public ResourceConsumptionData(@JsonProperty("totalDataTransferred") long totalDataTransferred) {
        // A count of bytes. A missing or null JSON value becomes 0 by default.
        this.totalDataTransferred = totalDataTransferred;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourceConsumptionData that = (ResourceConsumptionData) o;
        return totalDataTransferred == that.totalDataTransferred;
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the single value in an array, so the result is 31 +
        // Long.hashCode(value). For 0 bytes that gives 31, not 0.
        return Objects.hash(totalDataTransferred);
    }

    @Override
    public String toString() {
        // The output is labelled DataSummaryReport, not the class name.
        return "DataSummaryReport{" +
                "totalDataTransferred=" + totalDataTransferred +
                '}';
    }
}
