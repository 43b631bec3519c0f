/*
 * Holds seven placement identifiers read from JSON and turns them into the two placement types of
 * the replication API. toReplicationPlacement uses the datastore fields and vcId.
 * toFailoverPlacement uses vmFolder, resourcePool, host and networkId. No field feeds both
 * conversions. Equality, hash and text form cover all seven fields.
 */
package com.vmware.h4.replicator.api.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.NetworkMappings;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Collections;
import java.util.Objects;

import javax.validation.constraints.NotNull;

public class ReplicationPlacementInfo {
    @NotNull
    public final String vcId;
    @NotNull
    public final String datastoreId;
    @NotNull
    public final String datastoreFolder;
    @NotNull
    public final String resourcePool;
    /**
     * host, vmFolder and networkId carry no constraint and may be absent from the JSON.
     */
    public final String host;
    public final String vmFolder;
    public final String networkId;

    @JsonCreator
    public ReplicationPlacementInfo(
            @JsonProperty("vcId") String vcId,
            @JsonProperty("datastoreId") String datastoreId,
            @JsonProperty("datastoreFolder") String datastoreFolder,
            @JsonProperty("resourcePool") String resourcePool,
            @JsonProperty("host") String host,
            @JsonProperty("vmFolder") String vmFolder,
            @JsonProperty("networkId") String networkId) {
        this.vcId = vcId;
        this.datastoreId = datastoreId;
        this.datastoreFolder = datastoreFolder;
        this.resourcePool = resourcePool;
        this.host = host;
        this.vmFolder = vmFolder;
        this.networkId = networkId;
    }

    /**
     * The arguments go in the order datastoreId, datastoreFolder, vcId, not field order. The
     * remaining slots get an empty list and two nulls. resourcePool, host, vmFolder and networkId
     * are not carried over.
     */
    public ReplicationPlacement toReplicationPlacement() {
        return new ReplicationPlacement(datastoreId,
                datastoreFolder,
                vcId,
                Collections.emptyList(),
                null,
                null);
    }

    public FailoverPlacement toFailoverPlacement(NetworkMappings mappings) {

        // Mappings passed in by the caller take precedence, and networkId is then ignored. Only
        // when the argument is null is networkId wrapped in a new NetworkMappings, with a null
        // second value and an empty list.
        if (mappings == null) {
            mappings = new NetworkMappings(networkId, null, Collections.emptyList());
        }

        // Only vmFolder, resourcePool, host and the mappings are set; the four other slots are
        // null.
        return new FailoverPlacement(vmFolder, null, resourcePool, null, host, null, mappings, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicationPlacementInfo that = (ReplicationPlacementInfo) o;
        // Every one of the seven fields takes part, matching hashCode below, so equal objects hash
        // alike.
        return Objects.equals(vcId, that.vcId)
                && Objects.equals(datastoreId, that.datastoreId)
                && Objects.equals(datastoreFolder, that.datastoreFolder)
                && Objects.equals(resourcePool, that.resourcePool)
                && Objects.equals(host, that.host)
                && Objects.equals(vmFolder, that.vmFolder)
            && Objects.equals(networkId, that.networkId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vcId, datastoreId, datastoreFolder, resourcePool, host, vmFolder, networkId);
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field prints as 'null'.
        return "ReplicationPlacementInfo{"
                + "vcId='" + vcId
                + "', datastoreId='" + datastoreId
                + "', datastoreFolder='" + datastoreFolder
                + "', resourcePool='" + resourcePool
                + "', host='" + host
                + "', vmFolder='" + vmFolder
                + "', networkId='" + networkId
                + "'}";
    }
}
