/*
 * Immutable snapshot of a replication's state on the destination side, bound from JSON through its
 * one constructor. It adds RPO violation, latest instance, state enum, recovery info, last error,
 * disk list, space requirement and a replica-move flag. The id, update version and runtime ID are
 * held by AbstractReplicationState. Every field is final, and the disk list is exposed only as a
 * read-only view. isSyncing reduces the state enum to a yes/no. equals and hashCode first defer to
 * the parent and then cover the fields declared here, so the two stay consistent.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.manager.api.replication.ReplicatedDiskInfo;
import com.vmware.h4.replicator.api.replication.AbstractReplicationState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@ApiModel(description = "Describes the state of a destination replication.")
public class DestinationReplicationState extends AbstractReplicationState {

   @ApiModelProperty(value = "Currently accumulated RPO violation.")
   public final int currentRpoViolation;

   @ApiModelProperty(value = "The latest rotated instance that can be recovered to.")
   public final ReplicationInstance latestInstance;

   @ApiModelProperty(value = "State of the replication on the destination site (reported by the HBR).")
   public final State state;

   @ApiModelProperty(value = "VM recovery info.")
   public final RecoveryInfo recoveryInfo;

   @ApiModelProperty(value = "Represents the last replication specific error that" +
            " the VM encountered during a create instance operation. The" +
            " successful creation of an instance will clear any error.")
   public final ApiError lastError;

   @ApiModelProperty(value = "Information of the replicated disks.")
   public final List<ReplicatedDiskInfo> replicatedDisks;

   @ApiModelProperty(value = "The space requirements of the disks.")
   public final long spaceRequirement;

   @ApiModelProperty(value = "Whether the destination replica files are currently undergoing a migration to another destination Replicator Service.")
   public final boolean isMovingReplica;

   @JsonCreator
   public DestinationReplicationState(@JsonProperty("id") String id,
                                      @JsonProperty("currentRpoViolation") int currentRpoViolation,
                                      @JsonProperty("latestInstance") ReplicationInstance latestInstance,
                                      @JsonProperty("state") State state,
                                      @JsonProperty("recoveryInfo") RecoveryInfo recoveryInfo,
                                      @JsonProperty("lastError") ApiError error,
                                      @JsonProperty("updateVersion") long updateVersion,
                                      @JsonProperty("replicatorRuntimeId") UUID replicatorRuntimeId,
                                      @JsonProperty("replicatedDisks") List<ReplicatedDiskInfo> replicatedDisks,
                                      @JsonProperty("spaceRequirement") long spaceRequirement,
                                      @JsonProperty("isMovingReplica") boolean isMovingReplica) {
      // Id, update version and runtime ID are stored by the parent rather than in fields of this
      // class.
      super(id, updateVersion, replicatorRuntimeId);
      this.currentRpoViolation = currentRpoViolation;
      this.latestInstance = latestInstance;
      this.state = state;
      this.recoveryInfo = recoveryInfo;
      this.lastError = error;
      // Wraps the caller's list in a read-only view instead of copying it, so later changes to the
      // original list still show through. A null list makes Collections.unmodifiableList throw
      // NullPointerException.
      this.replicatedDisks = Collections.unmodifiableList(replicatedDisks);
      this.spaceRequirement = spaceRequirement;
      this.isMovingReplica = isMovingReplica;
   }

   @JsonIgnore
   public boolean isSyncing() {
      return State.fullsync.equals(state)
               || State.lwd.equals(state);
   }

   @ApiModel(description = "Enumeration of the possible states of the destination replication.")
   public enum State {
      idle,
      passive,
      opened,
      fullsync,
      lwd,
      prune,
      paused,
      unknown
   }

   @Override
   public String toString() {
      return "DestinationReplicationState{" +
              "id='" + id + '\'' +
              ", currentRpoViolation=" + currentRpoViolation +
              ", latestInstance=" + latestInstance +
              ", state=" + state +
              ", recoveryInfo=" + recoveryInfo +
              ", lastError=" + lastError +
              ", replicatedDisks=" + replicatedDisks +
              ", spaceRequirement=" + spaceRequirement +
              ", isMovingReplica=" + isMovingReplica +
              '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      DestinationReplicationState that = (DestinationReplicationState) o;

      if (currentRpoViolation != that.currentRpoViolation) return false;
      if (spaceRequirement != that.spaceRequirement) return false;
      if (isMovingReplica != that.isMovingReplica) return false;
      if (latestInstance != null ? !latestInstance.equals(that.latestInstance) : that.latestInstance != null)
         return false;
      // Enum constants are singletons, so a reference comparison is enough and also handles null
      // on either side.
      if (state != that.state) return false;
      if (recoveryInfo != null ? !recoveryInfo.equals(that.recoveryInfo) : that.recoveryInfo != null) return false;
      if (lastError != null ? !lastError.equals(that.lastError) : that.lastError != null) return false;
      return replicatedDisks != null ? replicatedDisks.equals(that.replicatedDisks) : that.replicatedDisks == null;

   }

   @Override
   public int hashCode() {
      // Starts from the parent's hash and folds in, with the usual 31 multiplier, the same fields
      // that equals compares.
      int result = super.hashCode();
      result = 31 * result + currentRpoViolation;
      result = 31 * result + (latestInstance != null ? latestInstance.hashCode() : 0);
      result = 31 * result + (state != null ? state.hashCode() : 0);
      result = 31 * result + (recoveryInfo != null ? recoveryInfo.hashCode() : 0);
      result = 31 * result + (lastError != null ? lastError.hashCode() : 0);
      result = 31 * result + (replicatedDisks != null ? replicatedDisks.hashCode() : 0);
      // Folds the long's high word into its low word before narrowing. For 4294967301 (high word
      // 1, low word 5), the xor leaves low word 4, so the term added is 4.
      result = 31 * result + (int) (spaceRequirement ^ (spaceRequirement >>> 32));
      result = 31 * result + (isMovingReplica ? 1 : 0);
      return result;
   }
}
