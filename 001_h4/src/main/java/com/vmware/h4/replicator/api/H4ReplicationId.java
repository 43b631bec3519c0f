/*
 * Wraps a replication id string for JSON responses, built by Jackson through the annotated
 * constructor. A null id means the VM has no replication, and equals and hashCode treat two null
 * ids as equal, so all such responses compare equal.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * The id of the replication configured for a VM; null when none is.
 */
@ApiModel(description = "Represents the ID of a replication.")
public class H4ReplicationId {

    @ApiModelProperty(value = "Replication ID, or null when the VM is not replicated.",
                      example = "H4-ec991bd5-af9d-446a-8599-5b693842c4a3")
    public final String id;

    @JsonCreator
    public H4ReplicationId(@JsonProperty("id") String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((H4ReplicationId) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // String concatenation turns a null id into the text null, so it prints as id='null'.
        return "H4ReplicationId{id='" + id + "'}";
    }
}
