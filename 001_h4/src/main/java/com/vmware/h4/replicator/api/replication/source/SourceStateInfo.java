package com.vmware.h4.replicator.api.replication.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Client-facing form of the source state. The three ignored properties are set to null, 0 and null
 * by the constructor, so they are left out of the JSON.
 */
@JsonIgnoreProperties({"id", "updateVersion", "replicatorRuntimeId"})
@ApiModel(description = "Describes the state of a source replication.")
public class SourceStateInfo extends SourceReplicationState {

   // Not part of equals or hashCode, which are inherited.
   @ApiModelProperty(value = "The number of milliseconds elapsed since this state was received from the remote site.")
   public final long stateAge;

   @JsonCreator
   public SourceStateInfo(@JsonProperty("state") State state,
                          @JsonProperty("progress") ProgressInfo progress,
                          @JsonProperty("stateAge") long stateAge) {
      super(null, state, progress, 0, null);
      this.stateAge = stateAge;
   }

   /**
    * stateAge is the time from the state's creationTime to the moment this copy is built.
    */
   public SourceStateInfo(SourceReplicationState sourceReplicationState) {
      this(sourceReplicationState.state,
           sourceReplicationState.progress,
           System.currentTimeMillis() - sourceReplicationState.creationTime);
   }

   @Override
   public String toString() {
      return "SourceStateInfo{" +
              "state=" + state +
              ", progress=" + progress +
              ", stateAge=" + stateAge +
              '}';
   }
}
