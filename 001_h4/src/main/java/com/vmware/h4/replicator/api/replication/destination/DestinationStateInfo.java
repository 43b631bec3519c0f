/*
 * Client-facing view of a destination replication state that hides the id, update version and
 * runtime ID from JSON. It adds stateAge, the milliseconds between the wrapped state's
 * creationTime and the moment this view was built. It is created either from JSON or by copying a
 * DestinationReplicationState, and only the copy path computes the age. The with-method and
 * getTotalSpaceRequirement work on the inherited fields.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonIgnoreProperties({"id", "updateVersion", "replicatorRuntimeId"})
@Api("${destination.state.info.example}")
@ApiModel(description = "Describes the state of a destination replication.")
public class DestinationStateInfo extends DestinationReplicationState {

   @ApiModelProperty(value = "The number of milliseconds elapsed since this state was received from the remote site.")
   public final long stateAge;

   @JsonCreator
   public DestinationStateInfo(@JsonProperty("currentRpoViolation") int currentRpoViolation,
                               @JsonProperty("latestInstance") ReplicationInstance latestInstance,
                               @JsonProperty("state") State state,
                               @JsonProperty("recoveryInfo") RecoveryInfo recoveryInfo,
                               @JsonProperty("lastError") ApiError error,
                               @JsonProperty("stateAge") long stateAge,
                               @JsonProperty("replicatedDisks") List<ReplicatedDiskInfo> replicatedDisks,
                               @JsonProperty("spaceRequirement") long spaceRequirement,
                               @JsonProperty("isMovingReplica") boolean isMovingReplica) {
      // The identity fields are fixed to null, 0 and null because this class neither reads them
      // from nor writes them to JSON.
      super(null, currentRpoViolation, latestInstance, state, recoveryInfo, error,0, null,
               replicatedDisks, spaceRequirement, isMovingReplica);
      this.stateAge = stateAge;
   }

   public DestinationStateInfo withRecoveryInfo(RecoveryInfo recoveryInfo) {
      // Copies every field except recoveryInfo and reuses the stored stateAge rather than
      // recomputing it. The age therefore stays at the value captured when this object was made.
      return new DestinationStateInfo(currentRpoViolation, latestInstance, state,
                                      recoveryInfo, lastError, stateAge, replicatedDisks, spaceRequirement, isMovingReplica);
   }

   @JsonIgnore
   public long getTotalSpaceRequirement() {
      // Starts from the top-level requirement and adds only the disks whose requirement is
      // positive. For example, 100 with disks of 50, -1 and 20 gives 170. An empty disk list
      // returns the top-level value alone, and the sum is not checked for overflow.
      long result = spaceRequirement;
      for (ReplicatedDiskInfo disk : replicatedDisks) {
         if (disk.spaceRequirement > 0) {
            result += disk.spaceRequirement;
         }
      }

      return result;
   }

   public DestinationStateInfo(DestinationReplicationState destinationReplicationState) {
      this(destinationReplicationState.currentRpoViolation,
           destinationReplicationState.latestInstance,
           destinationReplicationState.state,
           destinationReplicationState.recoveryInfo,
           destinationReplicationState.lastError,
           System.currentTimeMillis() - destinationReplicationState.creationTime,
           destinationReplicationState.replicatedDisks,
           destinationReplicationState.spaceRequirement,
           destinationReplicationState.isMovingReplica);
   }

   @Override
   public String toString() {
      return "DestinationStateInfo{" +
              "currentRpoViolation=" + currentRpoViolation +
              ", latestInstance=" + latestInstance +
              ", state=" + state +
              ", recoveryInfo=" + recoveryInfo +
              ", lastError=" + lastError +
              ", replicatedDisks=" + replicatedDisks +
              ", spaceRequirement=" + spaceRequirement +
              ", isMovingReplica=" + isMovingReplica +
              ", stateAge=" + stateAge +
              '}';
   }
}
