package com.vmware.h4.replicator.api.replication;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * State of a replication as a replicator reports it to its manager. updateVersion grows with every
 * report of one replicator run (replicatorRuntimeId), so a manager can drop reports that arrive out
 * of order. creationTime is when this object was made (on the manager: when the report arrived); it
 * is not sent.
 */
public abstract class AbstractReplicationState {

   @ApiModelProperty(value = "Replication identifier.")
   public final String id;

   @ApiModelProperty(value = "Sequence number of the report within the replicator run.")
   public final long updateVersion;

   @ApiModelProperty(value = "Identifier of the replicator run that made the report.")
   public final UUID replicatorRuntimeId;

   @JsonIgnore
   public final long creationTime;

   protected AbstractReplicationState(String id, long updateVersion, UUID replicatorRuntimeId) {
      this.id = id;
      this.updateVersion = updateVersion;
      this.replicatorRuntimeId = replicatorRuntimeId;
      this.creationTime = System.currentTimeMillis();
   }

   /**
    * creationTime takes no part, so a report equals the same report received later.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      AbstractReplicationState that = (AbstractReplicationState) o;
      return updateVersion == that.updateVersion && Objects.equals(id, that.id)
              && Objects.equals(replicatorRuntimeId, that.replicatorRuntimeId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, updateVersion, replicatorRuntimeId);
   }
}
