/*
 * Gathers extra details about a source VM: name, guest OS, CPU and core-per-socket counts, memory
 * capacity, NIC list and the sourceVmVHV string. Jackson builds it through the creator. Every
 * field is a reference type and may be null, and equals and hashCode compare all seven.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.inventory.SourceNicInfo;

import java.util.List;
import java.util.Objects;

/**
 * Contains additional information about the source VM.
 */
public class SourceVmInfo {
    public final String sourceVmName;
    public final String sourceVmGuestOs;
    /**
     * Boxed Integer, so an unknown count can be null. Nothing checks that
     * sourceVmNumCoresPerSocket divides sourceVmNumCpu.
     */
    public final Integer sourceVmNumCpu;
    public final Integer sourceVmNumCoresPerSocket;
    public final Integer sourceVmMemoryCapacity;
    /**
     * Stored by reference. Lists compare element by element in order, so the same NICs listed in a
     * different order make two objects unequal.
     */
    public final List<SourceNicInfo> sourceVmNics;
    @Since(value = "4.5")
    public final String sourceVmVHV;

    /**
     * Assigns each JSON property to the field of the same name with no validation; missing
     * properties become null.
     */
    @JsonCreator
    public SourceVmInfo(@JsonProperty("sourceVmName") String sourceVmName,
                        @JsonProperty("sourceVmGuestOs") String sourceVmGuestOs,
                        @JsonProperty("sourceVmNumCpu") Integer sourceVmNumCpu,
                        @JsonProperty("sourceVmNumCoresPerSocket") Integer sourceVmNumCoresPerSocket,
                        @JsonProperty("sourceVmMemoryCapacity") Integer sourceVmMemoryCapacity,
                        @JsonProperty("sourceVmNics") List<SourceNicInfo> sourceVmNics,
                        @JsonProperty("sourceVmVHV") String sourceVmVHV) {
        this.sourceVmName = sourceVmName;
        this.sourceVmGuestOs = sourceVmGuestOs;
        this.sourceVmNumCpu = sourceVmNumCpu;
        this.sourceVmNumCoresPerSocket = sourceVmNumCoresPerSocket;
        this.sourceVmMemoryCapacity = sourceVmMemoryCapacity;
        this.sourceVmNics = sourceVmNics;
        this.sourceVmVHV = sourceVmVHV;
    }

    @Override
    public String toString() {
        // String fields are quoted, and the NIC list prints through its own toString.
        return "SourceVmInfo{" +
                "sourceVmName='" + sourceVmName + '\'' +
                ", sourceVmGuestOs='" + sourceVmGuestOs + '\'' +
                ", sourceVmNumCpu=" + sourceVmNumCpu +
                ", sourceVmNumCoresPerSocket=" + sourceVmNumCoresPerSocket +
                ", sourceVmMemoryCapacity=" + sourceVmMemoryCapacity +
                ", sourceVmNics=" + sourceVmNics +
                ", sourceVmVHV='" + sourceVmVHV + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SourceVmInfo that = (SourceVmInfo) o;
        // All seven fields are compared null-safely through Objects.equals.
        return Objects.equals(sourceVmName, that.sourceVmName) &&
                Objects.equals(sourceVmGuestOs, that.sourceVmGuestOs) &&
                Objects.equals(sourceVmNumCpu, that.sourceVmNumCpu) &&
                Objects.equals(sourceVmNumCoresPerSocket, that.sourceVmNumCoresPerSocket) &&
                Objects.equals(sourceVmMemoryCapacity, that.sourceVmMemoryCapacity) &&
                Objects.equals(sourceVmNics, that.sourceVmNics) &&
                Objects.equals(sourceVmVHV, that.sourceVmVHV);
    }

    @Override
    public int hashCode() {

        // Hashes the same seven fields as equals, including the NIC list, whose hash depends on
        // element order.
        return Objects.hash(sourceVmName, sourceVmGuestOs, sourceVmNumCpu, sourceVmNumCoresPerSocket, sourceVmMemoryCapacity, sourceVmNics, sourceVmVHV);
    }
}
