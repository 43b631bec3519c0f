/*
 * Immutable description of one replication on the destination side, read from JSON through the
 * annotated constructor. It holds the replication id, the VM name, a manager UUID, the placement,
 * the recovery info, and the shadow VM's id and VMX location. equals, hashCode and toString all
 * use all seven fields, so hashing stays consistent with equality as long as the nested types
 * define both consistently.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Objects;
import java.util.UUID;

@Since("4.2")
public class DestinationDmReplicationInfo {

    public final String id;

    public final String vmName;

    public final UUID managerId;

    public final ReplicationPlacement replicationPlacement;

    public final RecoveryInfo recoveryInfo;

    /**
     * The shadow VM fields are plain strings. When the JSON lacks them, Jackson passes null and
     * the constructor stores it unchanged.
     */
    @Since("4.7")
    public final String shadowVmId;

    @Since("4.7")
    public final String shadowVmVmxLocation;

    @JsonCreator
    public DestinationDmReplicationInfo(@JsonProperty("id") String id,
                                        @JsonProperty("vmName") String vmName,
                                        @JsonProperty("managerId") UUID managerId,
                                        @JsonProperty("replicationPlacement") ReplicationPlacement replicationPlacement,
                                        @JsonProperty("recoveryInfo") RecoveryInfo recoveryInfo,
                                        @JsonProperty("shadowVmId") String shadowVmId,
                                        @JsonProperty("shadowVmVmxLocation") String shadowVmVmxLocation) {
        this.id = id;
        this.vmName = vmName;
        this.managerId = managerId;
        this.replicationPlacement = replicationPlacement;
        this.recoveryInfo = recoveryInfo;
        this.shadowVmId = shadowVmId;
        this.shadowVmVmxLocation = shadowVmVmxLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DestinationDmReplicationInfo that = (DestinationDmReplicationInfo) o;
        // Objects.equals treats two nulls as equal, so two instances that both lack a shadow VM
        // still compare equal when the other fields match.
        return Objects.equals(id, that.id) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(managerId, that.managerId) &&
                Objects.equals(replicationPlacement, that.replicationPlacement) &&
                Objects.equals(recoveryInfo, that.recoveryInfo) &&
                Objects.equals(shadowVmId, that.shadowVmId) &&
                Objects.equals(shadowVmVmxLocation, that.shadowVmVmxLocation);
    }

    @Override
    public int hashCode() {

        return Objects.hash(id, vmName, managerId, replicationPlacement, recoveryInfo, shadowVmId, shadowVmVmxLocation);
    }

    @Override
    public String toString() {
        // id and vmName are wrapped in single quotes while the shadow VM values are not, so a
        // missing shadow VM id prints as shadowVmId=null.
        return "DestinationDmReplicationInfo{" +
                "id='" + id + '\'' +
                ", vmName='" + vmName + '\'' +
                ", managerId=" + managerId +
                ", replicationPlacement=" + replicationPlacement +
                ", recoveryInfo=" + recoveryInfo +
                ", shadowVmId=" + shadowVmId +
                ", shadowVmVmxLocation=" + shadowVmVmxLocation +
                '}';
    }
}
