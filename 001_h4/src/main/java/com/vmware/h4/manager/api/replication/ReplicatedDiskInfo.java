/*
 * Describes one replicated disk for the API: its device key, UUID, disk type, base file name,
 * capacity, seed flag, replication flag and space requirement. The ApiModel annotations document
 * these fields for Swagger. Jackson builds instances through the annotated constructor by property
 * name, and equals, hashCode and toString each cover all eight fields.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@ApiModel(description = "Represents information related to a replicated disk.")
public class ReplicatedDiskInfo {
    @ApiModelProperty(
            value = "The device key of the disk.",
            example = "2000"
    )
    public final int diskKey;
    @ApiModelProperty(
            value = "The UUID of the disk.",
            example = "80085b9c-fdf9-496f-8e54-29bb5ad0ec85"
    )
    public final UUID uuid;
    @ApiModelProperty(
            value = "Type of virtual disks created on DR site.",
            example = "THIN"
    )
    public final String diskType;
    @ApiModelProperty(
            value = "The base file name of the disk.",
            example = "disk1.vmdk"
    )
    public final String baseName;
    /**
     * capacityBytes and spaceRequirement are longs in bytes. The examples 5120 and 0 are
     * documentation values for Swagger, not defaults, and nothing here checks their range.
     */
    @ApiModelProperty(
            value = "Capacity of the disk in bytes.",
            example = "5120"
    )
    public final long capacityBytes;
    @ApiModelProperty(
            value = "Whether the disk is a seed disk.",
            example = "true"
    )
    public final boolean isSeed;
    /**
     * Unlike isSeed, this flag is a boxed Boolean, so it can be null when the JSON omits it, which
     * lets callers tell an absent value from false. It carries the Since 4.6 tag, the same tag as
     * the bulk recovery types.
     */
    @ApiModelProperty(
            value = "Whether the disk is currently configured for replication.",
            example = "true"
    )
    @Since("4.6")
    public final Boolean isReplicated;
    @ApiModelProperty(
            value = "The space requirements of the disk in bytes.",
            example = "0"
    )
    public final long spaceRequirement;

    /**
     * Jackson binds each parameter by its property name. Under Jackson's defaults a missing isSeed
     * becomes false and a missing diskKey, capacityBytes or spaceRequirement becomes 0, while a
     * missing uuid or isReplicated becomes null.
     */
    @JsonCreator
    public ReplicatedDiskInfo(@JsonProperty("diskKey") int diskKey,
                              @JsonProperty("uuid") UUID uuid,
                              @JsonProperty("diskType") String diskType,
                              @JsonProperty("baseName") String baseName,
                              @JsonProperty("capacityBytes") long capacityBytes,
                              @JsonProperty("isSeed") boolean isSeed,
                              @JsonProperty("isReplicated") Boolean isReplicated,
                              @JsonProperty("spaceRequirement") long spaceRequirement) {
        this.diskKey = diskKey;
        this.uuid = uuid;
        this.diskType = diskType;
        this.baseName = baseName;
        this.capacityBytes = capacityBytes;
        this.isSeed = isSeed;
        this.isReplicated = isReplicated;
        this.spaceRequirement = spaceRequirement;
    }

    @Override
    public String toString() {
        return "ReplicatedDiskInfo{" +
                "diskKey=" + diskKey +
                ", uuid=" + uuid +
                ", diskType='" + diskType + '\'' +
                ", baseName='" + baseName + '\'' +
                ", capacityBytes=" + capacityBytes +
                ", isSeed=" + isSeed +
                ", isReplicated=" + isReplicated +
                ", spaceRequirement=" + spaceRequirement +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReplicatedDiskInfo that = (ReplicatedDiskInfo) o;
        // Primitive fields are compared with ==, and the object fields uuid, diskType and baseName
        // with Objects.equals, which treats two nulls as equal.
        return diskKey == that.diskKey &&
                capacityBytes == that.capacityBytes &&
                isSeed == that.isSeed &&
                isReplicated == that.isReplicated &&
                spaceRequirement == that.spaceRequirement &&
                Objects.equals(uuid, that.uuid) &&
                Objects.equals(diskType, that.diskType) &&
                Objects.equals(baseName, that.baseName);
    }

    @Override
    public int hashCode() {
        // Covers the same eight fields as equals. Objects.hash boxes the primitives and gives null
        // fields a hash of 0.
        return Objects.hash(diskKey, uuid, diskType, baseName, capacityBytes, isSeed, isReplicated, spaceRequirement);
    }
}
