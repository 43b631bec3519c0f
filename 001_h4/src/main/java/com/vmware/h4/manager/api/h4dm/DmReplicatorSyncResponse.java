/*
 * Holds two sets of strings, one for source replications and one for destination replications,
 * mapped to and from JSON. Because they are sets, duplicate strings collapse and equals ignores
 * order.
 */
package com.vmware.h4.manager.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.Set;

@Since("4.2")
public class DmReplicatorSyncResponse {
    public final Set<String> sourceReplications;
    public final Set<String> destinationReplications;

    @JsonCreator
    public DmReplicatorSyncResponse(@JsonProperty("sourceReplications") final Set<String> sourceReplications,
                                    @JsonProperty("destinationReplications") final Set<String> destinationReplications) {
        // Either set may be null, since the constructor stores its arguments without checks.
        // Objects.equals and Objects.hash both accept null.
        this.sourceReplications = sourceReplications;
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
        final DmReplicatorSyncResponse that = (DmReplicatorSyncResponse) o;
        return Objects.equals(sourceReplications, that.sourceReplications) &&
                Objects.equals(destinationReplications, that.destinationReplications);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceReplications, destinationReplications);
    }

    @Override
    public String toString() {
        return "DmReplicatorSyncResponse{" +
                "sourceReplications=" + sourceReplications +
                ", destinationReplications=" + destinationReplications +
                '}';
    }
}
