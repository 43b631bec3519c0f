/*
 * Value class that Jackson can read, holding a byte count of replication traffic for one
 * direction-and-replication label. Instances are built only through the constructor. Equality,
 * hashing and the string form all cover both fields.
 */
package com.vmware.h4.replicator.api.traffic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Bytes of replication traffic counted for a label of the form {@code <INBOUND|OUTBOUND>:<replication id>}.
 */
@ApiModel(description = "Represents the replication traffic counted for a label.")
public class TrafficSample {

    /**
     * The label is kept as one string. Nothing here splits it or checks its direction and id
     * parts.
     */
    @ApiModelProperty(value = "Direction and replication ID, separated by a colon.",
                      example = "INBOUND:H4-ec991bd5-af9d-446a-8599-5b693842c4a3")
    public final String label;

    @ApiModelProperty(value = "Number of bytes transferred.", example = "1048576")
    public final long bytes;

    /**
     * Jackson builds samples through this constructor, binding the JSON properties label and bytes
     * by name.
     */
    @JsonCreator
    public TrafficSample(@JsonProperty("label") String label, @JsonProperty("bytes") long bytes) {
        this.label = label;
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrafficSample that = (TrafficSample) o;
        // The primitive count is compared first, then the label null-safely, so two samples with
        // null labels and the same count are equal.
        return bytes == that.bytes && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, bytes);
    }

    @Override
    public String toString() {
        return "TrafficSample{label='" + label + "', bytes=" + bytes + '}';
    }
}
