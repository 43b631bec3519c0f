/*
 * Immutable storage profile value read from JSON through the annotated constructor, holding an id,
 * a name, used and limit sizes and an enabled flag. Every field is boxed, so any value missing
 * from the payload stays null. equals and hashCode compare all five fields null-safely.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class StorageProfile {

    public final String id;

    public final String name;

    public final Integer usedMB;

    public final Integer limitMB;

    public final Boolean enabled;

    @JsonCreator
    public StorageProfile(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("usedMB") Integer usedMB,
            @JsonProperty("limitMB") Integer limitMB,
            @JsonProperty("enabled") Boolean enabled) {
        this.id = id;
        this.name = name;
        this.usedMB = usedMB;
        this.limitMB = limitMB;
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means a StorageProfile never equals a
        // StorageProfileDetails with the same five fields, which keeps equality symmetric with the
        // subclass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StorageProfile that = (StorageProfile) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(usedMB, that.usedMB) &&
                Objects.equals(limitMB, that.limitMB) &&
                Objects.equals(enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, usedMB, limitMB, enabled);
    }

    @Override
    public String toString() {
        return "StorageProfile{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", usedMB=" + usedMB +
                ", limitMB=" + limitMB +
                ", enabled=" + enabled +
                '}';
    }
}
