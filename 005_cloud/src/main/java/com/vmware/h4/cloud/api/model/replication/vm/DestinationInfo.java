/*
 * Immutable description of a replication's destination side, read from and written to JSON by
 * Jackson through the annotated constructor. Instances never change; withRecoveredVappId returns a
 * copy with one field replaced, and equals, hashCode and toString all cover the same seven fields.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@ApiModel(description = "Describes the destination site of a replication.")
public class DestinationInfo {
    @ApiModelProperty(value = "The shortname of the destination site.", example = "site2")
    public final String site;
    @ApiModelProperty(value = "The shortname of the org to which the vApp is replicated.", example = "org2")
    public final String org;
    @ApiModelProperty(value = "VMware Cloud Director Virtual Datacenter ID on the destination site.", example = "5ee9224f-305d-46f6-865f-b605e70acef8")
    public final UUID vdcId;
    @ApiModelProperty(value = "VMware Cloud Director Virtual Datacenter Name on the destination site.", example = "Virtual DC 2")
    public final String vdcName;
    @ApiModelProperty(value = "The VMware Cloud Director vApp on the destination site that holds the recovered VM (only populated " +
            "if one or more VMs belonging to the same source vApp are recovered on the destination site).", example = "null")
    public final String recoveredVappId;
    @Since("4.6")
    @ApiModelProperty(value = "The VMware Cloud Director Catalog Item on the destination site that holds the recovered vApp Template " +
            "(only populated for template replications and if a template from the source catalog item has already been recovered to the " +
            "destination site).", example = "0221b98b-b91c-4524-a491-f744f67bffbe")
    public final String destinationCatalogItemId;
    /**
     * hidden = true only drops rtVappId from the generated API description; Jackson still reads
     * and writes it.
     */
    @Since("4.7")
    @ApiModelProperty(value = "The replication tracking vApp id.", hidden = true)
    public final String rtVappId;

    /**
     * Stores each argument unchanged with no checks; recoveredVappId and destinationCatalogItemId
     * are filled only in the cases their descriptions give, so callers should expect null in them.
     */
    @JsonCreator
    public DestinationInfo(@JsonProperty("site") String site,
                           @JsonProperty("org") String org,
                           @JsonProperty("vdcId") UUID vdcId,
                           @JsonProperty("vdcName") String vdcName,
                           @JsonProperty("recoveredVappId") String recoveredVappId,
                           @JsonProperty("destinationCatalogItemId") String destinationCatalogItemId,
                           @JsonProperty("rtVappId") String rtVappId) {
        this.site = site;
        this.org = org;
        this.vdcId = vdcId;
        this.vdcName = vdcName;
        this.recoveredVappId = recoveredVappId;
        this.destinationCatalogItemId = destinationCatalogItemId;
        this.rtVappId = rtVappId;
    }

    /**
     * Builds a new instance that copies the other six fields and swaps in the given id, leaving
     * this one untouched; for example, passing null on an instance whose recoveredVappId is set
     * gives a copy with only that field cleared. A field added to the class must also be passed
     * through here or every call would drop it.
     */
    public DestinationInfo withRecoveredVappId(String recoveredVappId) {
        return new DestinationInfo(site, org, vdcId, vdcName, recoveredVappId, destinationCatalogItemId, rtVappId);
    }

    /**
     * vdcId is quoted like the string fields even though it is a UUID, and a null in any field
     * prints as 'null'.
     */
    @Override
    public String toString() {
        return "DestinationInfo{" +
                "site='" + site + '\'' +
                ", org='" + org + '\'' +
                ", vdcId='" + vdcId + '\'' +
                ", vdcName='" + vdcName + '\'' +
                ", recoveredVappId='" + recoveredVappId + '\'' +
                ", destinationCatalogItemId='" + destinationCatalogItemId + '\'' +
                ", rtVappId='" + rtVappId + '\'' +
                '}';
    }

    /**
     * getClass() keeps subclasses from comparing equal; Objects.equals makes two null fields
     * match, which matters for the optional ids above.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DestinationInfo that = (DestinationInfo) o;
        return Objects.equals(site, that.site) &&
                Objects.equals(org, that.org) &&
                Objects.equals(vdcId, that.vdcId) &&
                Objects.equals(vdcName, that.vdcName) &&
                Objects.equals(recoveredVappId, that.recoveredVappId)
                && Objects.equals(destinationCatalogItemId, that.destinationCatalogItemId)
                && Objects.equals(rtVappId, that.rtVappId);
    }

    /**
     * Uses exactly the fields equals compares, so equal destinations hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(site, org, vdcId, vdcName, recoveredVappId, destinationCatalogItemId, rtVappId);
    }
}
