/*
 * Holds the live status of a replication: recovery info, a value of SourceReplicationState.State,
 * an optional sync progress and the last error. Each with... method returns a new object that
 * copies the other three fields and replaces one. Callers can chain these methods to change
 * several values while earlier instances stay unchanged. equals and hashCode cover all four
 * fields.
 */
package com.vmware.h4.manager.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;

import java.util.Objects;

@Since("4.2")
public class DmReplicationState {
    public final RecoveryInfo recoveryInfo;
    public final SourceReplicationState.State state;
    /**
     * A boxed Integer, so "no progress reported" (null) is kept distinct from 0. equals treats
     * null and 0 as different values.
     */
    public final Integer syncProgress;
    /**
     * May be null when no error is recorded.
     */
    public final ApiError lastError;

    @JsonCreator
    public DmReplicationState(@JsonProperty("recoveryInfo") final RecoveryInfo recoveryInfo,
                              @JsonProperty("state") final SourceReplicationState.State state,
                              @JsonProperty("syncProgress") final Integer syncProgress,
                              @JsonProperty("lastError") final ApiError lastError) {
        this.recoveryInfo = recoveryInfo;
        this.state = state;
        this.syncProgress = syncProgress;
        this.lastError = lastError;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DmReplicationState that = (DmReplicationState) o;
        // state is compared with == rather than equals. The other fields use Objects.equals, which
        // is null-tolerant.
        return Objects.equals(recoveryInfo, that.recoveryInfo) &&
                state == that.state &&
                Objects.equals(syncProgress, that.syncProgress) &&
                Objects.equals(lastError, that.lastError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(recoveryInfo, state, syncProgress, lastError);
    }

    @Override
    public String toString() {
        return "DmReplicationState{" +
                "recoveryInfo=" + recoveryInfo +
                ", state=" + state +
                ", syncProgress=" + syncProgress +
                ", lastError=" + lastError +
                '}';
    }

    /**
     * Create modified instance.
     * @param recoveryInfo recovery info
     * @return modified instance
     */
    public DmReplicationState withRecoveryInfo(final RecoveryInfo recoveryInfo) {
        // Example of chaining: s.withState(x).withSyncProgress(50) gives a new object with both
        // values changed and leaves s as it was.
        return new DmReplicationState(recoveryInfo, state, syncProgress, lastError);
    }

    /**
     * Create modified instance.
     * @param state state
     * @return modified instance
     */
    public DmReplicationState withState(final SourceReplicationState.State state) {
        return new DmReplicationState(recoveryInfo, state, syncProgress, lastError);
    }

    /**
     * Create modified instance.
     * @param syncProgress sync progress
     * @return modified instance
     */
    public DmReplicationState withSyncProgress(final Integer syncProgress) {
        return new DmReplicationState(recoveryInfo, state, syncProgress, lastError);
    }

    /**
     * Create modified instance.
     * @param lastError last error
     * @return modified instance
     */
    public DmReplicationState withLastError(final ApiError lastError) {
        // Passing null clears the recorded error in the returned copy. The other fields are taken
        // from this instance unchanged.
        return new DmReplicationState(recoveryInfo, state, syncProgress, lastError);
    }
}
