/*
 * Immutable recovery record for a replicated VM: its state, the vCenter and VM identifiers, the VM
 * name, an optional optimization deadline and a migration flag. Jackson builds it through the
 * creator. The only way to change a value is one of the two wither methods, which return a new
 * instance with one field replaced and the other five copied over. Value equality covers all six
 * fields.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents recovery information of the replication.")
public class RecoveryInfo {
    @ApiModelProperty(value = "State of VM recovery. Test failover, failover and cleanup failover test change it.",
            example = "NOT_STARTED")
    public final RecoveryState recoveryState;
    @ApiModelProperty(value = "Instance UUID of vCenter Server for the recovered VM.",
            example = "b39bf209-9af5-47c8-bf89-3f113a263a11")
    public final String vcId;
    @ApiModelProperty(value = "Managed object ID of recovered VM.",
            example = "vm-1")
    public final String vmId;
    @ApiModelProperty(value = "The name of the recovered VM.",
            example = "somevmname")
    public final String vmName;
    @ApiModelProperty(value = "Date until reverse can be optimized.",
            example = "618094800000")
    @Since(value = "4.3")
    public final Long optimizeUntil;

    @ApiModelProperty(value = "Defines if the recovered VM is a result of a migration or protection.", example = "false")
    @Since(value = "4.7")
    public final Boolean isMigration;

    @JsonCreator
    public RecoveryInfo(
            @JsonProperty("recoveryState") RecoveryState recoveryState,
            @JsonProperty("vcId") String vcId,
            @JsonProperty("vmId") String vmId,
            @JsonProperty("vmName") String vmName,
            @JsonProperty("optimizeUntil") Long optimizeUntil,
            @JsonProperty("isMigration") Boolean isMigration) {
        this.recoveryState = recoveryState;
        this.vcId = vcId;
        this.vmId = vmId;
        this.vmName = vmName;
        this.optimizeUntil = optimizeUntil;
        this.isMigration = isMigration;
    }

    /**
     * Returns a new instance and leaves this one unchanged; passing null clears the deadline on
     * the copy.
     */
    public RecoveryInfo withOptimizeUntil(Long newOptimizeUntil) {
        return new RecoveryInfo(recoveryState, vcId, vmId, vmName, newOptimizeUntil, isMigration);
    }

    /**
     * Copies every other field, including the current optimizeUntil, so calls can be chained, for
     * example withOptimizeUntil(x).withIsMigration(true), without losing either value.
     */
    public RecoveryInfo withIsMigration(Boolean newIsMigration) {
        return new RecoveryInfo(recoveryState, vcId, vmId, vmName, optimizeUntil, newIsMigration);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecoveryInfo that = (RecoveryInfo) o;
        // The enum is compared with ==, and the remaining fields through Objects.equals, which
        // treats two nulls as equal.
        return recoveryState == that.recoveryState &&
                Objects.equals(vcId, that.vcId) &&
                Objects.equals(vmId, that.vmId) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(optimizeUntil, that.optimizeUntil) &&
                Objects.equals(isMigration, that.isMigration);
    }

    @Override
    public int hashCode() {

        // Same six fields as equals, keeping the hash contract.
        return Objects.hash(recoveryState, vcId, vmId, vmName, optimizeUntil, isMigration);
    }

    @Override
    public String toString() {
        return "RecoveryInfo{" +
                "recoveryState=" + recoveryState +
                ", vcId='" + vcId + '\'' +
                ", vmId='" + vmId + '\'' +
                ", vmName='" + vmName + '\'' +
                ", optimizeUntil=" + optimizeUntil +
                ", isMigration=" + isMigration +
                '}';
    }
}
