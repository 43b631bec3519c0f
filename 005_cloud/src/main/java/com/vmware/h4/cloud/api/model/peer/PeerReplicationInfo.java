package com.vmware.h4.cloud.api.model.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;

import java.util.Collections;
import java.util.List;

/**
 * Represents a list of VM replications.
 * Uses <code>updateType</code> to indicate how the receiver applies this list.
 */
public class PeerReplicationInfo {
    public final List<SingleVmReplicationInfo> vmReplications;

    public final UpdateType updateType;

    /**
     * Wraps a single VM in an immutable one-element list, so vmReplications cannot be added to
     * later. A null argument gives a list holding one null, not a null list.
     */
    public PeerReplicationInfo(final SingleVmReplicationInfo vmReplicationInfo, final UpdateType updateType) {
        this(Collections.singletonList(vmReplicationInfo), updateType);
    }

    @JsonCreator
    public PeerReplicationInfo(@JsonProperty("vmReplications") final List<SingleVmReplicationInfo> vmReplications,
                               @JsonProperty("updateType") final UpdateType updateType) {
        // The list is kept by reference. Later changes to the caller's list show up here and
        // change hashCode.
        this.vmReplications = vmReplications;
        this.updateType = updateType;
    }

    /**
     * Describes what operation is taken with the list of VM replications.
     */
    public static enum UpdateType {
        /** This is the full list of VM replications. */
        full,
        /** This is an additional set of replications */
        partialAdd,
        /** These replications are to be removed */
        partialRemove;
    }

    @Override
    public String toString() {
        return "PeerReplicationInfo{" +
               "vmReplications=" + vmReplications +
               ", updateType=" + updateType +
               '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PeerReplicationInfo that = (PeerReplicationInfo) o;

        // Null-safe comparison: two null lists count as equal, and a null list never equals a
        // non-null one.
        if (vmReplications != null ? !vmReplications.equals(that.vmReplications) : that.vmReplications != null)
            return false;
        return updateType == that.updateType;
    }

    @Override
    public int hashCode() {
        // A null part contributes 0. For example, with both fields null the result is 31 * 0 + 0 =
        // 0.
        int result = vmReplications != null ? vmReplications.hashCode() : 0;
        result = 31 * result + (updateType != null ? updateType.hashCode() : 0);
        return result;
    }
}
