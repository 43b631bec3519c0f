/*
 * Immutable result of an on-prem version check, holding a map of replicators judged incompatible,
 * keyed by a string. Jackson builds it from the incompatibleReplicators property. equals and
 * hashCode compare only that map.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.peer.OnPremReplicator;

import java.util.Map;
import java.util.Objects;

@Since("4.4")
public class OnpremVersionCheckResult {

    public final Map<String, OnPremReplicator> incompatibleReplicators;

    @JsonCreator
    public OnpremVersionCheckResult(
            @JsonProperty("incompatibleReplicators") final Map<String, OnPremReplicator> incompatibleReplicators
    ) {
        // The map is stored by reference, not copied, so later changes to the caller's map show
        // through this object.
        this.incompatibleReplicators = incompatibleReplicators;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Uses instanceof rather than an exact class check, so a subclass instance can count as
        // equal; a null argument fails instanceof and returns false.
        if (!(o instanceof OnpremVersionCheckResult)) return false;
        final OnpremVersionCheckResult that = (OnpremVersionCheckResult) o;
        return Objects.equals(incompatibleReplicators, that.incompatibleReplicators);
    }

    @Override
    public int hashCode() {
        return Objects.hash(incompatibleReplicators);
    }

    @Override
    public String toString() {
        return "OnpremVersionCheckResult{" +
                "incompatibleReplicators=" + incompatibleReplicators +
                '}';
    }
}
