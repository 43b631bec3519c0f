/*
 * Request body that carries lists of source-side and destination-side replication info entries in
 * one message, using types from the replicator API. It only stores and compares the two lists.
 * Nothing is validated or normalised, so either list may be null.
 */
package com.vmware.h4.manager.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class DmReplicatorSyncRequest {
    /**
     * List equality is order-sensitive: the same entries in a different order make two requests
     * unequal.
     */
    public final List<SourceDmReplicationInfo> sourceReplications;
    public final List<DestinationDmReplicationInfo> destinationReplications;

    @JsonCreator
    public DmReplicatorSyncRequest(@JsonProperty("sourceReplications") final List<SourceDmReplicationInfo> sourceReplications,
                                   @JsonProperty("destinationReplications") final List<DestinationDmReplicationInfo> destinationReplications) {
        this.sourceReplications = sourceReplications;
        // The lists are kept by reference, so later changes to a passed-in list show through this
        // object and change its hashCode.
        this.destinationReplications = destinationReplications;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DmReplicatorSyncRequest that = (DmReplicatorSyncRequest) o;
        return Objects.equals(sourceReplications, that.sourceReplications) &&
                Objects.equals(destinationReplications, that.destinationReplications);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceReplications, destinationReplications);
    }

    @Override
    public String toString() {
        return "DmReplicatorSyncRequest{" +
                "sourceReplications=" + sourceReplications +
                ", destinationReplications=" + destinationReplications +
                '}';
    }
}
