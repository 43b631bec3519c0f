/*
 * Reports the state of a replication on its destination site to API clients: RPO violation, latest
 * recoverable instance, site state, recovery details, last error, space used, a replica-move flag
 * and the age of the state. Instances come either from JSON through the annotated constructor or
 * from a replicator DestinationStateInfo combined with separately supplied recovery info. Every
 * field is final, and equals, hashCode and toString each cover all eight of them.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.cloud.api.model.AbstractRecoveryInfo;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "An event describing the state of a destination replication.")
public class CloudDestinationStateInfo {
   /**
    * Stored as given; the constructor does not check for negative values.
    */
   @ApiModelProperty(value = "Currently accumulated RPO violation.", example = "25")
   public final int currentRpoViolation;

   /**
    * May be null, since the constructor stores it without a check.
    */
   @ApiModelProperty(value = "The latest PIT instance that can be recovered to.")
   public final ReplicationInstance latestInstance;

   /**
    * Stored as the replicator's enum constant.
    */
   @ApiModelProperty(
      value = "State of the replication on the destination site (reported by the HBR). " +
         "Can be one of [idle, passive, opened, fullsync, lwd, prune, paused, unknown]",
      example = "opened")
   public final DestinationReplicationState.State state;

   /**
    * Supplied by the caller; in the conversion constructor it does not come from the
    * DestinationStateInfo.
    */
   @ApiModelProperty(value = "The recovery info of the replication.")
   public final AbstractRecoveryInfo recoveryInfo;

   /**
    * The JSON key is "lastError" while the constructor parameter is named error.
    */
   @ApiModelProperty(
      value =
         "Represents the last replication specific error that the " +
         "VirtualMachine encountered during a create instance operation. " +
         "The successful creation of an instance will clear any error.",
      example = "null"
   )
   public final ApiError lastError;

   /**
    * When converting, this is filled from getTotalSpaceRequirement() rather than from a field.
    */
   @ApiModelProperty(value = "The space used on the destination site.", example = "0")
   public final long spaceRequirement;

   @ApiModelProperty(value = "Shows whether the replica files are being moved right now.", example = "false")
   public final boolean isMovingReplica;

   /**
    * A client compares this to the current RPO; for example, 600000 ms against a 300000 ms RPO
    * calls for a warning.
    */
   @ApiModelProperty(
      value = "The number of milliseconds elapsed since this state was received from the remote site. " +
         "Client UIs should display a warning if this is greater that the current RPO.",
      example = "0"
   )
   public final long stateAge;

   /**
    * Here stateAge comes before spaceRequirement in the parameter list, which is the reverse of
    * the field order, so positional callers must follow this order.
    */
   @JsonCreator
   public CloudDestinationStateInfo(
      @JsonProperty("currentRpoViolation") int currentRpoViolation,
      @JsonProperty("latestInstance") ReplicationInstance latestInstance,
      @JsonProperty("state") DestinationReplicationState.State state,
      @JsonProperty("recoveryInfo") AbstractRecoveryInfo recoveryInfo,
      @JsonProperty("lastError") ApiError error,
      @JsonProperty("stateAge") long stateAge,
      @JsonProperty("spaceRequirement") long spaceRequirement,
      @JsonProperty("isMovingReplica") boolean isMovingReplica) {
      this.currentRpoViolation = currentRpoViolation;
      this.latestInstance = latestInstance;
      this.state = state;
      this.recoveryInfo = recoveryInfo;
      this.lastError = error;
      this.spaceRequirement = spaceRequirement;
      this.isMovingReplica = isMovingReplica;
      this.stateAge = stateAge;
   }

   /**
    * Copies seven values from the replicator state and takes recoveryInfo from the second
    * argument. A null destinationStateInfo throws NullPointerException on the first field read.
    */
   public CloudDestinationStateInfo(DestinationStateInfo destinationStateInfo,
                                    AbstractRecoveryInfo recoveryInfo) {
      this(destinationStateInfo.currentRpoViolation,
           destinationStateInfo.latestInstance,
           destinationStateInfo.state,
           recoveryInfo,
           destinationStateInfo.lastError,
           destinationStateInfo.stateAge,
           destinationStateInfo.getTotalSpaceRequirement(),
           destinationStateInfo.isMovingReplica);
   }

   @Override
   public int hashCode() {
      // Hashes the same eight fields that equals compares.
      return Objects.hash(
         currentRpoViolation,
         latestInstance,
         state,
         recoveryInfo,
         lastError,
         spaceRequirement,
         isMovingReplica,
         stateAge);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (!(obj instanceof CloudDestinationStateInfo)) {
         return false;
      }

      CloudDestinationStateInfo that = (CloudDestinationStateInfo) obj;

      // The primitive fields are autoboxed here, so they are still compared by value.
      return Objects.equals(currentRpoViolation, that.currentRpoViolation)
         && Objects.equals(latestInstance, that.latestInstance)
         && Objects.equals(state, that.state)
         && Objects.equals(recoveryInfo, that.recoveryInfo)
         && Objects.equals(lastError, that.lastError)
         && Objects.equals(spaceRequirement, that.spaceRequirement)
         && Objects.equals(isMovingReplica, that.isMovingReplica)
         && Objects.equals(stateAge, that.stateAge);
   }

   @Override
   public String toString() {
      return "CloudDestinationStateInfo {"
         + "currentRpoViolation=" + currentRpoViolation
         + ", latestInstance=" + latestInstance
         + ", state=" + state
         + ", recoveryInfo=" + recoveryInfo
         + ", lastError=" + lastError
         + ", spaceRequirement=" + spaceRequirement
         + ", isMovingReplica=" + isMovingReplica
         + ", stateAge=" + stateAge
         + "}";
   }
}
