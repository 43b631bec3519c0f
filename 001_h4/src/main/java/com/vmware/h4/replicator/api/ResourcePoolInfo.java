/*
 * Immutable JSON model pairing a resource pool's managed object id with the id of its parent,
 * built by Jackson through the annotated constructor. Either id may be null; equals and hashCode
 * compare both, treating two nulls as equal.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents a resource pool and its parent.")
public class ResourcePoolInfo {

    @ApiModelProperty(value = "The managed object ID of the resource pool.", example = "resgroup-42")
    public final String id;

    /**
     * Only the parent's id is kept, not the parent's own parent, so one instance describes a
     * single level of the pool hierarchy.
     */
    @ApiModelProperty(value = "The managed object ID of the parent of the resource pool.", example = "resgroup-8")
    public final String parentId;

    @JsonCreator
    public ResourcePoolInfo(@JsonProperty("id") String id, @JsonProperty("parentId") String parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResourcePoolInfo that = (ResourcePoolInfo) o;
        // Both ids must match for the pools to be equal.
        return Objects.equals(id, that.id) && Objects.equals(parentId, that.parentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parentId);
    }

    @Override
    public String toString() {
        return "ResourcePoolInfo{id='" + id + "', parentId='" + parentId + "'}";
    }
}
