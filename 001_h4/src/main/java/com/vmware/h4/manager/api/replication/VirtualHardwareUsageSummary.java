/*
 * Immutable JSON model holding the totals of CPUs, memory in MB and storage in MB across the
 * replications to a site, built by Jackson through the annotated constructor. All three are
 * primitive ints, so with Jackson's default settings a property missing from the JSON binds to 0
 * rather than null.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents the total virtual hardware of the replications to this site.")
public class VirtualHardwareUsageSummary {

    @ApiModelProperty(value = "Total number of virtual CPUs.", example = "8")
    public final int cpus;

    @ApiModelProperty(value = "Total memory in MB.", example = "16384")
    public final int memoryMB;

    /**
     * Stored as an int, so a total is capped at Integer.MAX_VALUE megabytes.
     */
    @ApiModelProperty(value = "Total storage in MB.", example = "81920")
    public final int storageMB;

    @JsonCreator
    public VirtualHardwareUsageSummary(@JsonProperty("cpus") int cpus,
                                       @JsonProperty("memoryMB") int memoryMB,
                                       @JsonProperty("storageMB") int storageMB) {
        this.cpus = cpus;
        this.memoryMB = memoryMB;
        this.storageMB = storageMB;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VirtualHardwareUsageSummary that = (VirtualHardwareUsageSummary) o;
        // Only the three totals are compared, so any two summaries with the same totals are equal.
        return cpus == that.cpus && memoryMB == that.memoryMB && storageMB == that.storageMB;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpus, memoryMB, storageMB);
    }

    @Override
    public String toString() {
        return "VirtualHardwareUsageSummary{cpus=" + cpus + ", memoryMB=" + memoryMB + ", storageMB=" + storageMB + '}';
    }
}
