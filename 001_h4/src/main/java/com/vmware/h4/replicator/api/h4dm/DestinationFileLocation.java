/*
 * Immutable JSON-mapped record that ties a source key to a destination location id, with a flag
 * for whether the file is a disk and a cookie string. All four fields take part in equality and
 * hashing, but the cookie value never appears in toString output.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class DestinationFileLocation {

    public final String sourceKey;

    public final String locationId;

    public final boolean isDisk;

    /**
     * This field is kept out of toString, but equals and hashCode still compare it, so two
     * locations that differ only by cookie are unequal.
     */
    public final String cookie;

    @JsonCreator
    public DestinationFileLocation(@JsonProperty("sourceKey") String sourceKey,
                                   @JsonProperty("locationId") String locationId,
                                   @JsonProperty("isDisk") boolean isDisk,
                                   @JsonProperty("cookie") String cookie) {
        this.sourceKey = sourceKey;
        this.locationId = locationId;
        this.isDisk = isDisk;
        this.cookie = cookie;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DestinationFileLocation that = (DestinationFileLocation) o;
        return isDisk == that.isDisk &&
                Objects.equals(sourceKey, that.sourceKey) &&
                Objects.equals(locationId, that.locationId) &&
                Objects.equals(cookie, that.cookie);
    }

    @Override
    public int hashCode() {

        return Objects.hash(sourceKey, locationId, isDisk, cookie);
    }

    @Override
    public String toString() {
        // The cookie is replaced by a fixed placeholder, so its value does not show up wherever
        // this string is printed.
        return "DestinationFileLocation{" +
                "sourceKey='" + sourceKey + '\'' +
                ", locationId='" + locationId + '\'' +
                ", isDisk=" + isDisk +
                ", cookie='(censored)'" +
                '}';
    }
}
