/*
 * Wraps a set of VappSettings in an immutable response built from JSON. Since VappSettings
 * compares by content, identical settings occupy a single entry. Equality and hashing delegate to
 * the set, which ignores element order.
 */
package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.Set;

@Since("4.6")
public class VappSettingsResponse {
    public final Set<VappSettings> sourceSettings;

    @JsonCreator
    public VappSettingsResponse(final @JsonProperty("sourceSettings") Set<VappSettings> sourceSettings) {
        this.sourceSettings = sourceSettings;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final VappSettingsResponse that = (VappSettingsResponse) o;
        return Objects.equals(sourceSettings, that.sourceSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceSettings);
    }

    @Override
    public String toString() {
        return "VappSettingsResponse{" +
               "sourceSettings=" + sourceSettings +
               '}';
    }
}
