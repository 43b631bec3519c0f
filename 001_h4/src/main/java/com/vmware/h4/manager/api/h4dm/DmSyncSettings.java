/*
 * Wraps a single flag, disksOnly, as a JSON-mapped value object with equals, hashCode and toString
 * over that one field.
 */
package com.vmware.h4.manager.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class DmSyncSettings {
    public final boolean disksOnly;

    @JsonCreator
    public DmSyncSettings(@JsonProperty("disksOnly") final boolean disksOnly) {
        // Primitive, so a body without "disksOnly" yields false under Jackson's default handling
        // of missing creator properties.
        this.disksOnly = disksOnly;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DmSyncSettings that = (DmSyncSettings) o;
        return disksOnly == that.disksOnly;
    }
    @Override
    public int hashCode() {
        return Objects.hash(disksOnly);
    }

    @Override
    public String toString() {
        return "DmSyncSettings{" +
                "disksOnly=" + disksOnly +
                '}';
    }
}
