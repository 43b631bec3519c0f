/*
 * Immutable view of a provider VDC storage profile, with its used and limit sizes in megabytes and
 * an enabled flag, built by Jackson through the annotated constructor. Every field is a reference
 * type and may be null. equals, hashCode and toString cover all eight fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

public class PvdcStorageProfile {

    public final String id;
    public final String name;
    public final String vimServerId;
    public final String storageProfileMoref;
    /**
     * Both sizes are boxed Longs, and either may be null. No code here checks that usedMB stays
     * within limitMB.
     */
    public final Long usedMB;
    public final Long limitMB;
    public final Boolean enabled;

    /**
     * Stored as null when the JSON omits providerVdcId.
     */
    @Since("4")
    public final String providerVdcId;

    @JsonCreator
    public PvdcStorageProfile(@JsonProperty("id") final String id,
                              @JsonProperty("name") final String name,
                              @JsonProperty("vimServerId") final String vimServerId,
                              @JsonProperty("storageProfileMoref") final String storageProfileMoref,
                              @JsonProperty("usedMB") final Long usedMB,
                              @JsonProperty("limitMB") final Long limitMB,
                              @JsonProperty("enabled") final Boolean enabled,
                              @JsonProperty("providerVdcId") final String providerVdcId) {
        this.id = id;
        this.name = name;
        this.vimServerId = vimServerId;
        this.storageProfileMoref = storageProfileMoref;
        this.usedMB = usedMB;
        this.limitMB = limitMB;
        this.enabled = enabled;
        this.providerVdcId = providerVdcId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final PvdcStorageProfile that = (PvdcStorageProfile) o;
        // Long and Boolean fields are compared by value through Objects.equals. Two profiles whose
        // usedMB is 1024, held in separate Long objects, are still equal.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(vimServerId, that.vimServerId) &&
                Objects.equals(storageProfileMoref, that.storageProfileMoref) &&
                Objects.equals(usedMB, that.usedMB) &&
                Objects.equals(limitMB, that.limitMB) &&
                Objects.equals(enabled, that.enabled) &&
                Objects.equals(providerVdcId, that.providerVdcId);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares.
        return Objects
                .hash(id, name, vimServerId, storageProfileMoref, usedMB, limitMB, enabled, providerVdcId);
    }

    @Override
    public String toString() {
        // id, name, vimServerId and storageProfileMoref are wrapped in quotes; the sizes, enabled
        // and providerVdcId print bare.
        return "PvdcStorageProfile{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", vimServerId='" + vimServerId + '\'' +
                ", storageProfileMoref='" + storageProfileMoref + '\'' +
                ", usedMB=" + usedMB +
                ", limitMB=" + limitMB +
                ", enabled=" + enabled +
                ", providerVdcId=" + providerVdcId +
                '}';
    }
}
