/*
 * Extends the base replication settings with the source and destination locations of the
 * replication and an optional shadow VM id. The constructor passes the seven base fields to super,
 * which includes the null-to-empty handling of excludedDiskKeys, and then sets the three new
 * fields. equals first requires the base fields to match through super.equals and then compares
 * the added ones. hashCode folds in the base hash the same way.
 */
package com.vmware.h4.manager.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

@Since("4.2")
public class StartDmReplicationSettings extends DmReplicationSettings {
    /**
     * These are validation annotations only. The constructor accepts null for both locations.
     */
    @NotNull
    public final ReplicationLocation sourceLocation;
    @NotNull
    public final ReplicationLocation destinationLocation;
    /**
     * Marked with a later API version than the class and hidden from the Swagger model, so it does
     * not appear in generated API docs. It is null when not sent.
     */
    @Since("4.7")
    @ApiModelProperty(value = "Shadow VM ID.", hidden = true)
    public final String shadowVmId;

    @JsonCreator
    public StartDmReplicationSettings(@JsonProperty("vcId") final String vcId,
                                      @JsonProperty("vmId") final String vmId,
                                      @JsonProperty("description") final String description,
                                      @JsonProperty("externalKey") final String externalKey,
                                      @JsonProperty("excludedDiskKeys") final List<Integer> excludedDiskKeys,
                                      @JsonProperty("replicationPlacement") final ReplicationPlacement replicationPlacement,
                                      @JsonProperty("sourceLocation") final ReplicationLocation sourceLocation,
                                      @JsonProperty("destinationLocation") final ReplicationLocation destinationLocation,
                                      @JsonProperty("initialSyncTime") final long initialSyncTime,
                                      @JsonProperty("shadowVmId") final String shadowVmId) {
        // initialSyncTime comes after the locations in this signature but is passed to super in
        // the base constructor's order.
        super(vcId, vmId, description, externalKey, excludedDiskKeys, replicationPlacement, initialSyncTime);
        this.sourceLocation = sourceLocation;
        this.destinationLocation = destinationLocation;
        this.shadowVmId = shadowVmId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than getClass, so a subclass of this type also passes the check.
        if (!(o instanceof StartDmReplicationSettings)) {
            return false;
        }
        // The base comparison runs first. Two objects with different vmId values therefore return
        // false before the locations are checked.
        if (!super.equals(o)) {
            return false;
        }
        final StartDmReplicationSettings that = (StartDmReplicationSettings) o;
        return Objects.equals(sourceLocation, that.sourceLocation) &&
                Objects.equals(destinationLocation, that.destinationLocation) &&
                Objects.equals(shadowVmId, that.shadowVmId);
    }

    @Override
    public int hashCode() {
        // super.hashCode() is hashed as one element, so a change to any base field changes the
        // result.
        return Objects.hash(super.hashCode(), sourceLocation, destinationLocation, shadowVmId);
    }

    @Override
    public String toString() {
        // Reads the inherited public fields directly instead of calling super.toString(). The
        // output shows this class name and all ten fields in one flat list.
        return "StartDmReplicationSettings{" +
                "vcId='" + vcId + '\'' +
                ", vmId='" + vmId + '\'' +
                ", description='" + description + '\'' +
                ", externalKey='" + externalKey + '\'' +
                ", excludedDiskKeys=" + excludedDiskKeys +
                ", replicationPlacement=" + replicationPlacement +
                ", initialSyncTime=" + initialSyncTime +
                ", sourceLocation=" + sourceLocation +
                ", destinationLocation=" + destinationLocation +
                ", shadowVmId=" + shadowVmId +
                "}";
    }
}
