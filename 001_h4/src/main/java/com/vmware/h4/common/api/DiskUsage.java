/*
 * Immutable Jackson value giving three byte counts for the appliance file system: total size,
 * space usable by the user, and space free to the OS. The fields are primitive longs, so equality
 * compares them directly and hashing goes through Objects.hash.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Since("4.1")
@ApiModel(description = "Represents the disk usage on the VCDA appliance.")
public class DiskUsage {

    /**
     * The three counts are independent, and nothing here checks that usable or free stay within
     * total; in the documented example, usable is 8692104 of 10123528 total bytes while free is
     * 897464.
     */
    @ApiModelProperty(value = "Total size of the appliance file system, specified in bytes.", example = "10123528")
    public final long total;

    @ApiModelProperty(value = "Usable disk space that is available for the user, specified in bytes.", example = "8692104")
    public final long usable;

    @ApiModelProperty(value = "Free disk space that is available to the appliance OS, specified in bytes.", example = "897464")
    public final long free;

    @JsonCreator
    public DiskUsage(@JsonProperty("total") long total,
                     @JsonProperty("usable") long usable,
                     @JsonProperty("free") long free) {
        this.total = total;
        this.usable = usable;
        this.free = free;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DiskUsage diskUsage = (DiskUsage) o;
        // Equal only when all three counts match.
        return total == diskUsage.total && usable == diskUsage.usable && free == diskUsage.free;
    }

    @Override
    public int hashCode() {
        return Objects.hash(total, usable, free);
    }

    @Override
    public String toString() {
        return "DiskUsage{" +
                "total=" + total +
                ", usable=" + usable +
                ", free=" + free +
                '}';
    }
}
