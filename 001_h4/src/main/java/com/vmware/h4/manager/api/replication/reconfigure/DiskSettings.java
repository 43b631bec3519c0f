/*
 * Immutable request model that lists which disks of a replication are excluded and where the
 * remaining disks are placed, plus whether seed disk UUIDs are validated. The Jackson creator
 * replaces missing values with defaults, so readers never see null. Absent lists become empty
 * lists, and an absent validateSeedUuids becomes true. equals, hashCode and toString all work on
 * these normalized values.
 */
package com.vmware.h4.manager.api.replication.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

@ApiModel(description = "Configuration settings for replicated disks. " +
        "Currently all disks that are not excluded are replicated.")
public class DiskSettings {
    @ApiModelProperty(value = "Keys of the disks to exclude.", example = "[ 2000 ]")
    public final List<Integer> excludedDiskKeys;

    @ApiModelProperty("Placement of the disks.")
    @Valid
    public final List<DiskPlacement> disks;

    @ApiModelProperty(value = "Whether to validate UUIDs of the seed disks.", example = "true")
    public final boolean validateSeedUuids;

    @JsonCreator
    public DiskSettings(
            @JsonProperty("excludedDiskKeys")
            List<Integer> excludedDiskKeys,

            @JsonProperty("disks")
            List<DiskPlacement> disks,

            @JsonProperty("validateSeedUuids")
            Boolean validateSeedUuids) {
        // A defaulted list is the immutable Collections.emptyList(), so adding to it fails, while
        // a list passed in is kept as the same instance.
        this.excludedDiskKeys = excludedDiskKeys != null ? excludedDiskKeys : Collections.emptyList();
        this.disks = disks != null ? disks : Collections.emptyList();
        // Example: JSON without validateSeedUuids yields true, while an explicit false is kept as
        // false.
        this.validateSeedUuids = validateSeedUuids != null ? validateSeedUuids : true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DiskSettings that = (DiskSettings) o;
        return Objects.equals(excludedDiskKeys, that.excludedDiskKeys) &&
                Objects.equals(disks, that.disks) &&
                Objects.equals(validateSeedUuids, that.validateSeedUuids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(excludedDiskKeys, disks, validateSeedUuids);
    }

    @Override
    public String toString() {
        return "DiskSettings{" +
                "excludedDiskKeys=" + excludedDiskKeys +
                ", disks=" + disks +
                ", validateSeedUuids=" + validateSeedUuids +
                '}';
    }
}
