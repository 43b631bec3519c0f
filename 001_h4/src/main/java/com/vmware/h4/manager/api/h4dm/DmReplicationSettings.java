/*
 * Carries the parameters of a replication: the vcId and vmId identifiers, two free-text fields, a
 * list of excluded disk keys, a placement and an initial sync time. The constructor turns a null
 * disk-key list into an empty list, so readers never see null there. withReplicationPlacement
 * returns a copy with only the placement replaced. StartDmReplicationSettings extends this class.
 * equals uses instanceof, so instances of that subclass pass the type check here.
 */
package com.vmware.h4.manager.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;

@Since("4.2")
public class DmReplicationSettings {
    @NotEmpty
    public final String vcId;
    @NotEmpty
    public final String vmId;
    public final String description;
    public final String externalKey;
    /**
     * Never null after construction (see the constructor). The other reference fields may be null.
     */
    public final List<Integer> excludedDiskKeys;
    public final ReplicationPlacement replicationPlacement;
    /**
     * Primitive long, so it is 0 when absent from the JSON under Jackson defaults.
     */
    public final long initialSyncTime;

    @JsonCreator
    public DmReplicationSettings(@JsonProperty("vcId") final String vcId,
                                 @JsonProperty("vmId") final String vmId,
                                 @JsonProperty("description") final String description,
                                 @JsonProperty("externalKey") final String externalKey,
                                 @JsonProperty("excludedDiskKeys") final List<Integer> excludedDiskKeys,
                                 @JsonProperty("replicationPlacement") final ReplicationPlacement replicationPlacement,
                                 @JsonProperty("initialSyncTime") final long initialSyncTime) {
        this.vcId = vcId;
        this.vmId = vmId;
        this.description = description;
        this.externalKey = externalKey;
        // Example: a request body without "excludedDiskKeys" arrives as null and is stored as
        // Collections.emptyList(), so it equals and hashes the same as one sent with []. That
        // empty list is immutable. A non-null list is stored as the same reference that was passed
        // in.
        this.excludedDiskKeys = excludedDiskKeys != null ? excludedDiskKeys : Collections.emptyList();
        this.replicationPlacement = replicationPlacement;
        this.initialSyncTime = initialSyncTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts StartDmReplicationSettings, and this method compares only the
        // seven fields declared here.
        if (!(o instanceof DmReplicationSettings)) {
            return false;
        }
        final DmReplicationSettings that = (DmReplicationSettings) o;
        return Objects.equals(vcId, that.vcId) &&
                Objects.equals(vmId, that.vmId) &&
                Objects.equals(description, that.description) &&
                Objects.equals(externalKey, that.externalKey) &&
                Objects.equals(excludedDiskKeys, that.excludedDiskKeys) &&
                Objects.equals(replicationPlacement, that.replicationPlacement) &&
                Objects.equals(initialSyncTime, that.initialSyncTime);
    }
    @Override
    public int hashCode() {
        return Objects.hash(vcId, vmId, description, externalKey, excludedDiskKeys, replicationPlacement, initialSyncTime);
    }

    @Override
    public String toString() {
        return "DmReplicationSettings{" +
                "vcId='" + vcId + '\'' +
                ", vmId='" + vmId + '\'' +
                ", description='" + description + '\'' +
                ", externalKey='" + externalKey + '\'' +
                ", excludedDiskKeys=" + excludedDiskKeys +
                ", replicationPlacement=" + replicationPlacement +
                ", initialSyncTime=" + initialSyncTime +
                "}";
    }

    /**
     * Create modified instance.
     * @param replicationPlacement replication placement
     * @return modified instance
     */
    @JsonIgnore
    public DmReplicationSettings withReplicationPlacement(final ReplicationPlacement replicationPlacement) {
        // Always builds the base type. Called on a StartDmReplicationSettings, the result drops
        // sourceLocation, destinationLocation and shadowVmId. The excluded-disk list reference is
        // shared with the original.
        return new DmReplicationSettings(vcId,
                vmId,
                description,
                externalKey,
                excludedDiskKeys,
                replicationPlacement,
                initialSyncTime);
    }
}
