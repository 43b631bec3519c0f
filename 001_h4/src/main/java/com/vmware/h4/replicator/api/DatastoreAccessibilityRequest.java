/*
 * Immutable JSON request naming a vcId, a datastore id and a list of resource pools, with value
 * equality over all three.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;

public class DatastoreAccessibilityRequest {
    @NotEmpty public final String vcId;

    @NotEmpty public final String datastoreId;

    @NotEmpty public final List<String> resourcePools;

    @JsonCreator
    public DatastoreAccessibilityRequest(@JsonProperty("vcId") String vcId,
                                         @JsonProperty("datastoreId") String datastoreId,
                                         @JsonProperty("resourcePools") List<String> resourcePools) {
        this.vcId = vcId;
        this.datastoreId = datastoreId;
        this.resourcePools = resourcePools;
    }

    @Override
    public int hashCode() {
        // Objects.hash and Objects.equals cover the same three fields; list equality depends on
        // order, so the same pools listed in a different order do not match.
        return Objects.hash(vcId, datastoreId, resourcePools);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        DatastoreAccessibilityRequest other = (DatastoreAccessibilityRequest) obj;
        return Objects.equals(vcId, other.vcId)
                && Objects.equals(datastoreId, other.datastoreId)
                && Objects.equals(resourcePools, other.resourcePools);
    }

    @Override
    public String toString() {
        return "DatastoreAccessabilityRequest {vcId=" + vcId + ", datastoreId=" + datastoreId + ", resourcePools="+resourcePools+"}";
    }

}
