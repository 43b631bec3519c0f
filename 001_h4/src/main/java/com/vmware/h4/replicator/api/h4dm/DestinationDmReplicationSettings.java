/*
 * Immutable destination replication settings, deserialized from JSON through the annotated
 * constructor: replication id, VM name, placement and shadow VM id. withReplicationPlacement
 * changes a value only by yielding a fresh instance, leaving the original untouched.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Objects;

@Since("4.2")
public class DestinationDmReplicationSettings {

    public final String replicationId;
    public final String vmName;
    public final ReplicationPlacement placement;
    /**
     * This is null when the JSON has no shadowVmId, and equality and hashing still include it.
     */
    @Since("4.7")
    public final String shadowVmId;

    @JsonCreator
    public DestinationDmReplicationSettings(@JsonProperty("replicationId") String replicationId,
                                            @JsonProperty("vmName") String vmName,
                                            @JsonProperty("placement") ReplicationPlacement placement,
                                            @JsonProperty("shadowVmId") String shadowVmId) {
        this.replicationId = replicationId;
        this.vmName = vmName;
        this.placement = placement;
        this.shadowVmId = shadowVmId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DestinationDmReplicationSettings that = (DestinationDmReplicationSettings) o;
        return Objects.equals(replicationId, that.replicationId) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(placement, that.placement) &&
                Objects.equals(shadowVmId, that.shadowVmId);
    }

    @Override
    public int hashCode() {

        return Objects.hash(replicationId, vmName, placement, shadowVmId);
    }

    @Override
    public String toString() {
        // Only replicationId is quoted; vmName and the remaining fields print bare.
        return "DestinationDmReplicationSettings{" +
                "replicationId='" + replicationId + '\'' +
                ", vmName=" + vmName +
                ", placement=" + placement +
                ", shadowVmId=" + shadowVmId +
                '}';
    }

    @JsonIgnore
    public DestinationDmReplicationSettings withReplicationPlacement(ReplicationPlacement placement) {
        return new DestinationDmReplicationSettings(replicationId, vmName, placement, shadowVmId);
    }
}
