/*
 * Immutable JSON value that reports, for one Organization Virtual Datacenter, the vCPU, memory and
 * storage totals its replications would take if all were failed over. The annotated constructor
 * stores each value as given, with no defaults or checks, so any field, including the counts, may
 * be null when the input omits it. equals and hashCode cover all six fields, so two summaries
 * match only when every value matches, nulls included.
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
@ApiModel(description = "Contains summary information about how much resources would be consumed on the Organization Virtual Datacenter if all replications were failed-over.")
public class OrgVdcUsageSummary {

    @ApiModelProperty(value = "The unique identifier for the Organization Virtual Datacenter.", example = "2bfb7696-3aa1-49d3-bb40-d9e97df1baba")
    public final UUID id;

    @ApiModelProperty(value = "The name of the Organization Virtual Datacenter.", example = "vdc_s1Org")
    public final String orgVdcName;

    @ApiModelProperty(value = "The name of the Organization that the Organization Virtual Datacenter belongs to.", example = "s1Org")
    public final String org;

    /**
     * Boxed, so a missing total stays null instead of becoming 0; memoryMB and storageMB follow
     * the same rule.
     */
    @ApiModelProperty(value = "The sum of all VM replications vCPUs.", example = "4")
    public final Integer cpus;

    @ApiModelProperty(value = "The sum of the memory of each VM being replicated.", example = "1024")
    public final Integer memoryMB;

    @ApiModelProperty(value = "The sum of the capacity of each replicated disk of each VM being replicated.", example = "4086")
    public final Integer storageMB;

    /**
     * Jackson maps each named JSON property onto the parameter with the same name; an absent
     * property arrives here as null and is kept as null.
     */
    @JsonCreator
    public OrgVdcUsageSummary(
            @JsonProperty("id") UUID id,
            @JsonProperty("orgVdcName") String orgVdcName,
            @JsonProperty("org") String org,
            @JsonProperty("cpus") Integer cpus,
            @JsonProperty("memoryMB") Integer memoryMB,
            @JsonProperty("storageMB") Integer storageMB) {
        this.id = id;
        this.orgVdcName = orgVdcName;
        this.org = org;
        this.cpus = cpus;
        this.memoryMB = memoryMB;
        this.storageMB = storageMB;
    }

    /**
     * Null-safe comparison across every field, so a summary with a null count equals only another
     * summary with a null count in that place.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrgVdcUsageSummary that = (OrgVdcUsageSummary) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(orgVdcName, that.orgVdcName) &&
                Objects.equals(org, that.org) &&
                Objects.equals(cpus, that.cpus) &&
                Objects.equals(memoryMB, that.memoryMB) &&
                Objects.equals(storageMB, that.storageMB);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, orgVdcName, org, cpus, memoryMB, storageMB);
    }

    /**
     * Names are wrapped in quotes while the id and counts are not, so a null name prints as 'null'
     * inside quotes.
     */
    @Override
    public String toString() {
        return "OrgVdcUsageSummary{" +
                "id=" + id +
                ", orgVdcName='" + orgVdcName + '\'' +
                ", org='" + org + '\'' +
                ", cpus=" + cpus +
                ", memoryMB=" + memoryMB +
                ", storageMB=" + storageMB +
                '}';
    }
}
