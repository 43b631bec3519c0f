/*
 * Read model for one recovery plan: its id, owner, display name, description, migration flag,
 * scheduled sync time, and a nested ExecutionInfo that holds run status. Jackson builds both the
 * outer object and the nested one through their annotated constructors, so a JSON response maps
 * directly onto them. The outer equals delegates to ExecutionInfo.equals for the nested part, so
 * two plans are equal only when their execution details also match.
 */
package com.vmware.h4.common.model.recoveryplan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@Since("4.3")
@ApiModel(description = "Represents information related a recovery plan.")
public class RecoveryPlanInfo {
    @ApiModelProperty(value = "${recoveryPlanInfo.id.description}",
            example = "${recoveryPlanInfo.id.example}")
    public final UUID id;

    @ApiModelProperty(value = "${recoveryPlanInfo.owner.description}",
            example = "${recoveryPlanInfo.owner.example}")
    public final String owner;

    @ApiModelProperty(value = "${recoveryPlanInfo.displayName.description}",
            example = "${recoveryPlanInfo.displayName.example}")
    public final String displayName;

    @ApiModelProperty(value = "${recoveryPlanInfo.description.description}",
            example = "${recoveryPlanInfo.description.example}")
    public final String description;

    @ApiModelProperty(value = "${recoveryPlanInfo.isMigration.description}",
            example = "${recoveryPlanInfo.isMigration.example}")
    public final boolean isMigration;

    @ApiModelProperty(value = "${recoveryPlanInfo.scheduledSyncTime.description}",
        example = "${recoveryPlanInfo.scheduledSyncTime.example}")
    public final long scheduledSyncTime;

    @ApiModelProperty(value = "${recoveryPlanInfo.executionInfo.description}",
            example = "${recoveryPlanInfo.executionInfo.example}")
    public final ExecutionInfo executionInfo;

    @JsonCreator
    public RecoveryPlanInfo(@JsonProperty("id") UUID id,
                            @JsonProperty("owner") String owner,
                            @JsonProperty("displayName") String displayName,
                            @JsonProperty("description") String description,
                            @JsonProperty("isMigration") boolean isMigration,
                            @JsonProperty("scheduledSyncTime") long scheduledSyncTime,
                            @JsonProperty("executionInfo") ExecutionInfo executionInfo) {
        this.id = id;
        this.owner = owner;
        this.displayName = displayName;
        this.description = description;
        this.isMigration = isMigration;
        this.scheduledSyncTime = scheduledSyncTime;
        this.executionInfo = executionInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RecoveryPlanInfo that = (RecoveryPlanInfo) o;
        // The primitives are compared first with ==, then the references with Objects.equals. The
        // last comparison calls ExecutionInfo.equals, so a difference in any execution detail
        // makes the two plans unequal.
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
        // Uses the same seven fields as equals, so equal plans always get equal hash codes;
        // Objects.hash boxes the boolean and the long.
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
     * Static nested class, so it can be created and deserialized without an enclosing
     * RecoveryPlanInfo instance.
     */
    @ApiModel(description = "Represents information about the execution of a recovery plan.")
    public static class ExecutionInfo {
        @ApiModelProperty(value = "${executionInfo.state.description}",
                example = "${executionInfo.state.example}")
        public final RecoveryPlanState state;

        @ApiModelProperty(value = "${executionInfo.lastOperation.description}",
                example = "${executionInfo.lastOperation.example}")
        public final RecoveryPlanOperation lastOperation;

        @ApiModelProperty(value = "${executionInfo.lastError.description}",
                example = "${executionInfo.lastError.example}")
        public final ApiError lastError;

        @ApiModelProperty(value = "${executionInfo.promptStepId.description}",
                example = "${executionInfo.promptStepId.example}")
        public final UUID promptStepId;

        @ApiModelProperty(value = "${executionInfo.isSuspendRequested.description}",
                example = "${executionInfo.isSuspendRequested.example}")
        public final boolean isSuspendRequested;

        /**
         * The JSON property names match the field names one to one; values are stored without
         * checks.
         */
        @JsonCreator
        public ExecutionInfo(@JsonProperty("state") RecoveryPlanState state,
                             @JsonProperty("lastOperation") RecoveryPlanOperation lastOperation,
                             @JsonProperty("lastError") ApiError lastError,
                             @JsonProperty("promptStepId") UUID promptStepId,
                             @JsonProperty("isSuspendRequested") boolean isSuspendRequested) {

            this.state = state;
            this.lastOperation = lastOperation;
            this.lastError = lastError;
            this.promptStepId = promptStepId;
            this.isSuspendRequested = isSuspendRequested;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ExecutionInfo that = (ExecutionInfo) o;
            // Enum constants are singletons, so == on state and lastOperation is exact and also
            // copes with null on either side; the other references go through Objects.equals.
            return isSuspendRequested == that.isSuspendRequested &&
                    state == that.state &&
                    lastOperation == that.lastOperation &&
                    Objects.equals(lastError, that.lastError) &&
                    Objects.equals(promptStepId, that.promptStepId);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares.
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
