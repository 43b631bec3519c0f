/*
 * Immutable report of a source replication's host state and its optional synchronization progress,
 * adding these two fields to the id, update version and runtime id held by
 * AbstractReplicationState. Jackson builds it through the annotated constructor, and @JsonIgnore
 * keeps isSyncing out of the JSON. equals first requires the base fields to match and then
 * compares state and progress, so two reports with the same state but different update versions
 * differ.
 */
package com.vmware.h4.replicator.api.replication.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.replication.AbstractReplicationState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@ApiModel(description = "Describes the state of a source replication.")
public class SourceReplicationState extends AbstractReplicationState {

   @ApiModelProperty(value = "State of the replication on the source site (reported by the host).")
   public final State state;

   /**
    * Null when no synchronization is under way; equals handles that with Objects.equals.
    */
   @ApiModelProperty(value = "Progress of the ongoing synchronization, if any.")
   public final ProgressInfo progress;

   @JsonCreator
   public SourceReplicationState(@JsonProperty("id") String id,
                                 @JsonProperty("state") State state,
                                 @JsonProperty("progress") ProgressInfo progress,
                                 @JsonProperty("updateVersion") long updateVersion,
                                 @JsonProperty("replicatorRuntimeId") UUID replicatorRuntimeId) {
      super(id, updateVersion, replicatorRuntimeId);
      this.state = state;
      this.progress = progress;
   }

   /**
    * Data is being transferred: a synchronization runs (syncing) or changes are sent (active).
    */
   @JsonIgnore
   public boolean isSyncing() {
      // Calling equals on the constants means a null state yields false instead of throwing.
      return State.syncing.equals(state) || State.active.equals(state);
   }

   /**
    * Jackson writes the constants by name; the names are the states the host reports.
    */
   @ApiModel(description = "Enumeration of the possible states of the source replication.")
   public enum State {
      none,
      paused,
      syncing,
      idle,
      active,
      error
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      SourceReplicationState that = (SourceReplicationState) o;
      return state == that.state && Objects.equals(progress, that.progress);
   }

   @Override
   public int hashCode() {
      // Folds in the base hash, which covers id, updateVersion and replicatorRuntimeId, matching
      // what equals compares.
      return Objects.hash(super.hashCode(), state, progress);
   }

   @Override
   public String toString() {
      // creationTime is left out of the printed form.
      return "SourceReplicationState{" +
              "id='" + id + '\'' +
              ", state=" + state +
              ", progress=" + progress +
              ", updateVersion=" + updateVersion +
              ", replicatorRuntimeId=" + replicatorRuntimeId +
              '}';
   }
}
