/*
 * Immutable response model describing a stored recovery plan together with a nested snapshot of
 * its execution. Jackson rebuilds both levels through their annotated constructors. The outer
 * equals, hashCode and toString delegate to the nested ones, so two plans compare equal only when
 * their execution snapshots also match field by field. Unlike the request models it carries no
 * validation annotations, and scheduledSyncTime is a primitive long here, so it is never null.
 */
package com.vmware.h4.cloud.api.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

@Since("4.3")
public class RecoveryPlanInfo {
    public final UUID id;
    public final String owner;
    public final String displayName;
    public final String description;
    public final boolean isMigration;
    /**
     * Primitive, unlike the boxed value in the creation settings, so an absent JSON property reads
     * as 0 under Jackson's default handling.
     */
    public final long scheduledSyncTime;
    /**
     * May be null; equals and hashCode reach it through Objects.equals and Objects.hash, which
     * call the nested class's methods when it is present.
     */
    public final RecoveryPlanExecutionInfo executionInfo;

    @JsonCreator
    public RecoveryPlanInfo(@JsonProperty("id") final UUID id,
            @JsonProperty("owner") final String owner,
            @JsonProperty("displayName") final String displayName,
            @JsonProperty("description") final String description,
            @JsonProperty("isMigration") final boolean isMigration,
            @JsonProperty("scheduledSyncTime") final long scheduledSyncTime,
            @JsonProperty("executionInfo") final RecoveryPlanExecutionInfo executionInfo) {
        this.id = id;
        this.owner = owner;
        this.displayName = displayName;
        this.description = description;
        this.isMigration = isMigration;
        this.scheduledSyncTime = scheduledSyncTime;
        this.executionInfo = executionInfo;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final RecoveryPlanInfo that = (RecoveryPlanInfo) o;
        // Primitive fields are compared first with ==, which is cheap and short-circuits before
        // the object comparisons run.
        return isMigration == that.isMigration &&
                scheduledSyncTime == that.scheduledSyncTime &&
                Objects.equals(id, that.id) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(description, that.description) &&
                Objects.equals(executionInfo, that.executionInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, owner, displayName, description, isMigration, scheduledSyncTime, executionInfo);
    }

    @Override
    public String toString() {
        return "RecoveryPlanInfo{" +
                "id=" + id +
                ", owner='" + owner + '\'' +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", isMigration=" + isMigration +
                ", scheduledSyncTime=" + scheduledSyncTime +
                ", executionInfo=" + executionInfo +
                '}';
    }

    /**
     * Static nested snapshot of how far execution of the plan has got: its current state, the last
     * operation run, any error recorded, the step awaiting a prompt and whether suspension was
     * requested.
     */
    public static class RecoveryPlanExecutionInfo {
        public final RecoveryPlanState state;
        public final RecoveryPlanOperation lastOperation;
        /**
         * Null when no error is recorded; otherwise compared through ApiError's own equals.
         */
        public final ApiError lastError;
        /**
         * Identifies the step whose prompt is pending; may be null.
         */
        public final UUID promptStepId;
        public final boolean isSuspendRequested;

        @JsonCreator
        public RecoveryPlanExecutionInfo(@JsonProperty("state") final RecoveryPlanState state,
                @JsonProperty("lastOperation") final RecoveryPlanOperation lastOperation,
                @JsonProperty("lastError") final ApiError lastError,
                @JsonProperty("promptStepId") final UUID promptStepId,
                @JsonProperty("isSuspendRequested") final boolean isSuspendRequested) {
            this.state = state;
            this.lastOperation = lastOperation;
            this.lastError = lastError;
            this.promptStepId = promptStepId;
            this.isSuspendRequested = isSuspendRequested;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final RecoveryPlanExecutionInfo that = (RecoveryPlanExecutionInfo) o;
            // The two enum fields are compared with ==, which is correct for enum constants and
            // also null-safe, since two nulls compare equal.
            return isSuspendRequested == that.isSuspendRequested &&
                    state == that.state &&
                    lastOperation == that.lastOperation &&
                    Objects.equals(lastError, that.lastError) &&
                    Objects.equals(promptStepId, that.promptStepId);
        }

        @Override
        public int hashCode() {
            // Objects.hash on enum values uses their identity hash codes, which stay consistent
            // within one JVM but differ between runs.
            return Objects.hash(state, lastOperation, lastError, promptStepId, isSuspendRequested);
        }

        @Override
        public String toString() {
            return "RecoveryPlanExecutionInfo{" +
                    "state=" + state +
                    ", lastOperation=" + lastOperation +
                    ", lastError=" + lastError +
                    ", promptStepId='" + promptStepId +
                    ", isSuspendRequested='" + isSuspendRequested +
                    '\'' +
                    '}';
        }
    }
}
