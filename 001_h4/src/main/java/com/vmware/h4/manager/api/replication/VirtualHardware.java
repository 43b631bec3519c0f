/*
 * Immutable JSON model of a replicated VM's virtual hardware: CPU count, cores per socket, memory,
 * storage and network adapters, built by Jackson through the annotated constructor. The
 * constructor swaps a null NIC list for an empty one, so readers of nics never need a null check,
 * and EMPTY gives a shared instance for unknown hardware. equals and hashCode cover all five
 * fields, so two instances are interchangeable in sets or as map keys only when every field
 * matches.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.inventory.SourceNicInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Virtual hardware of a replicated VM. EMPTY stands for unknown hardware: 0 CPUs and memory, no
 * cores per socket, storage or NICs.
 */
@ApiModel(description = "Represents the virtual hardware of a replicated VM.")
public class VirtualHardware {

    /**
     * The nullable fields coresPerSocket and storageMB stay null here rather than 0, so EMPTY is
     * not equal to hardware reported with zero storage.
     */
    public static final VirtualHardware EMPTY = new VirtualHardware(0, null, 0, null, Collections.emptyList());

    @ApiModelProperty(value = "Number of virtual CPUs.", example = "2")
    public final int cpus;

    @ApiModelProperty(value = "Number of cores per socket.", example = "1")
    public final Integer coresPerSocket;

    @ApiModelProperty(value = "Memory in MB.", example = "4096")
    public final int memoryMB;

    @ApiModelProperty(value = "Storage of the replicated disks in MB.", example = "20480")
    public final Integer storageMB;

    @ApiModelProperty(value = "Network adapters of the VM.")
    public final List<SourceNicInfo> nics;

    @JsonCreator
    public VirtualHardware(@JsonProperty("cpus") int cpus,
                           @JsonProperty("coresPerSocket") Integer coresPerSocket,
                           @JsonProperty("memoryMB") int memoryMB,
                           @JsonProperty("storageMB") Integer storageMB,
                           @JsonProperty("nics") List<SourceNicInfo> nics) {
        this.cpus = cpus;
        this.coresPerSocket = coresPerSocket;
        this.memoryMB = memoryMB;
        this.storageMB = storageMB;
        // A null or absent "nics" in the JSON becomes an empty list; a non-null list is stored as
        // the given reference.
        this.nics = nics != null ? nics : Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VirtualHardware that = (VirtualHardware) o;
        // Equality of nics relies on List.equals and SourceNicInfo's own equals, so the order of
        // the adapters matters as well.
        return cpus == that.cpus && memoryMB == that.memoryMB && Objects.equals(coresPerSocket, that.coresPerSocket)
                && Objects.equals(storageMB, that.storageMB) && Objects.equals(nics, that.nics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpus, coresPerSocket, memoryMB, storageMB, nics);
    }

    @Override
    public String toString() {
        return "VirtualHardware{" +
                "cpus=" + cpus +
                ", coresPerSocket=" + coresPerSocket +
                ", memoryMB=" + memoryMB +
                ", storageMB=" + storageMB +
                ", nics=" + nics +
                '}';
    }
}
