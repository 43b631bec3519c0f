/*
 * Immutable JSON value giving, for one Provider Virtual Datacenter, the vCPU, memory and storage
 * totals its replications would need after failover. It has the same shape as the
 * organization-level summary, minus the organization name. Values are stored exactly as received;
 * nothing is defaulted, validated or summed here.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@Since("4")
@ApiModel(description = "Contains summary information about how much resources would be consumed on the Provider Virtual Datacenter if all replications were failed-over..")
public class PvdcUsageSummary {

    @ApiModelProperty(value = "The unique identifier for the Provider Virtual Datacenter.", example = "107102e0-e03b-404e-8e17-0688c657a74b")
    public final UUID id;

    @ApiModelProperty(value = "The name of the Provider Virtual Datacenter.", example = "pvdc_s1")
    public final String providerVdcName;

    /**
     * Boxed Integer, so an omitted total is null, not 0; memoryMB and storageMB follow the same
     * rule.
     */
    @ApiModelProperty(value = "The sum of all VM replications vCPUs.", example = "80")
    public final Integer cpus;

    @ApiModelProperty(value = "The sum of the memory of each VM being replicated.", example = "10240")
    public final Integer memoryMB;

    @ApiModelProperty(value = "The sum of the capacity of each replicated disk of each VM being replicated.", example = "4194304")
    public final Integer storageMB;

    /**
     * Stores each JSON property unchanged; a property missing from the input leaves its field
     * null.
     */
    @JsonCreator
    public PvdcUsageSummary(
            @JsonProperty("id") UUID id,
            @JsonProperty("providerVdcName") String providerVdcName,
            @JsonProperty("cpus") Integer cpus,
            @JsonProperty("memoryMB") Integer memoryMB,
            @JsonProperty("storageMB") Integer storageMB) {
        this.id = id;
        this.providerVdcName = providerVdcName;
        this.cpus = cpus;
        this.memoryMB = memoryMB;
        this.storageMB = storageMB;
    }

    /**
     * Null-safe comparison over all five fields, consistent with the fields used in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PvdcUsageSummary that = (PvdcUsageSummary) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(providerVdcName, that.providerVdcName) &&
                Objects.equals(cpus, that.cpus) &&
                Objects.equals(memoryMB, that.memoryMB) &&
                Objects.equals(storageMB, that.storageMB);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, providerVdcName, cpus, memoryMB, storageMB);
    }

    /**
     * Quotes only the name; the id and the three counts print bare, with null shown as null.
     */
    @Override
    public String toString() {
        return "PvdcUsageSummary{" +
                "id=" + id +
                ", providerVdcName='" + providerVdcName + '\'' +
                ", cpus=" + cpus +
                ", memoryMB=" + memoryMB +
                ", storageMB=" + storageMB +
                '}';
    }
}
