/*
 * Immutable record of a machine's identity, sizing, disks, NICs and state, built by Jackson from
 * JSON through the annotated constructor and read through public final fields. The only way to
 * change a value is to derive a copy: withNics returns a new instance that shares every other
 * field. Equality and hashing cover all thirteen fields, and they compare the disk and NIC lists
 * by content.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

public class VmInfo {
    public final String id;
    public final String vcId;
    public final String name;
    @NotNull
    public final String hardwareVersion;
    /**
     * cpus and memory are primitives, so they are never null. With Jackson's default settings,
     * JSON that omits them yields 0.
     */
    public final int cpus;
    public final int memory;
    @Since("3.5")
    public final VmPowerState powerState;
    public final List<DiskInfo> disks;
    public final List<NicInfo> nics;
    @Since("4.1")
    public final CryptoKey cryptoKey;
    @Since("4.5")
    public final Boolean isHbrReplicated;
    @Since("4.5")
    public final ConnectionState connectionState;
    @Since("4.6")
    public final Integer numCoresPerSocket;

    @JsonCreator
    public VmInfo(@JsonProperty("id") String id, @JsonProperty("vcId") String vcId, @JsonProperty("name") String name,
                  @JsonProperty("hardwareVersion") String hardwareVersion,
                  @JsonProperty("cpus") int cpus, @JsonProperty("memory") int memory,
                  @JsonProperty("powerState") VmPowerState powerState,
                  @JsonProperty("disks") List<DiskInfo> disks,
                  @JsonProperty("nics") List<NicInfo> nics,
                  @JsonProperty("cryptoKey") CryptoKey cryptoKey,
                  @JsonProperty("isHbrReplicated") Boolean isHbrReplicated,
                  @JsonProperty("connectionState") ConnectionState connectionState,
                  @JsonProperty("numCoresPerSocket") Integer numCoresPerSocket) {
        this.id = id;
        this.vcId = vcId;
        this.name = name;
        this.hardwareVersion = hardwareVersion;
        this.cpus = cpus;
        this.memory = memory;
        this.powerState = powerState;
        // The lists are stored as passed, so equals and hashCode reflect whatever the lists
        // contain at the moment of the call.
        this.disks = disks;
        this.nics = nics;
        this.cryptoKey = cryptoKey;
        this.isHbrReplicated = isHbrReplicated;
        this.connectionState = connectionState;
        this.numCoresPerSocket = numCoresPerSocket;
    }

    /**
     * Returns a new VmInfo that differs only in its NIC list and leaves this instance unchanged.
     * The argument order must follow the constructor's, because neighbouring parameters share
     * types (id, vcId and name are all strings) and a swap would still compile.
     */
    public VmInfo withNics(List<NicInfo> nics) {
        return new VmInfo(id, vcId, name, hardwareVersion, cpus, memory, powerState,
                          disks, nics, cryptoKey, isHbrReplicated, connectionState,
                          numCoresPerSocket);
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() )
            return false;
        VmInfo vmInfo = (VmInfo) o;
        // Primitives and enums are compared with ==. Everything else goes through Objects.equals,
        // which treats two nulls as equal and compares lists element by element in order.
        return cpus == vmInfo.cpus &&
               memory == vmInfo.memory &&
               Objects.equals(id, vmInfo.id) &&
               Objects.equals(vcId, vmInfo.vcId) &&
               Objects.equals(name, vmInfo.name) &&
               Objects.equals(hardwareVersion, vmInfo.hardwareVersion) &&
               powerState == vmInfo.powerState &&
               Objects.equals(disks, vmInfo.disks) &&
               Objects.equals(nics, vmInfo.nics) &&
               Objects.equals(cryptoKey, vmInfo.cryptoKey) &&
               Objects.equals(isHbrReplicated, vmInfo.isHbrReplicated) &&
               connectionState == vmInfo.connectionState &&
               Objects.equals(numCoresPerSocket, vmInfo.numCoresPerSocket);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes cpus and memory and hashes the same thirteen values that equals
        // compares, so equal instances share a hash.
        return Objects.hash(id, vcId, name, hardwareVersion, cpus, memory, powerState,
                            disks, nics, cryptoKey, isHbrReplicated, connectionState,
                            numCoresPerSocket);
    }

    @Override
    public String toString() {
        return "VmInfo{" +
               "id='" + id + '\'' +
               ", vcId='" + vcId + '\'' +
               ", name='" + name + '\'' +
               ", hardwareVersion='" + hardwareVersion + '\'' +
               ", cpus=" + cpus +
               ", memory=" + memory +
               ", powerState=" + powerState +
               ", disks=" + disks +
               ", nics=" + nics +
               ", cryptoKey=" + cryptoKey +
               ", isHbrReplicated=" + isHbrReplicated +
               ", connectionState=" + connectionState +
               ", numCoresPerSocket=" + numCoresPerSocket +
               '}';
    }
}
