/*
 * Immutable JSON-bound reply to a start-move call that holds a task id and a move context, with
 * value equality over both fields.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Server's reponse to the start-move operation.
 */
public class StartMoveReplicaDestinationResponse {

   public final String hbrTaskId;
   public final ReplicaMoveContext moveContext;

   @JsonCreator
   public StartMoveReplicaDestinationResponse(
         @JsonProperty("hbrTaskId")
         String hbrTaskId,
         @JsonProperty("moveContext")
         ReplicaMoveContext moveContext
   ) {
      this.hbrTaskId = hbrTaskId;
      this.moveContext = moveContext;
   }

   /**
    * Mixes the task id and context hashes with the multiplier 31, and null fields count as 0; a
    * reply with both fields null hashes to 961, and one with only the id set hashes to 31 * (31 +
    * id hash).
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((hbrTaskId == null) ? 0 : hbrTaskId.hashCode());
      result = prime * result + ((moveContext == null) ? 0 : moveContext.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // An exact class match keeps subclasses unequal. Both fields are then compared null-safely,
      // and the context is compared through its own equals.
      if (getClass() != obj.getClass())
         return false;
      StartMoveReplicaDestinationResponse other = (StartMoveReplicaDestinationResponse) obj;
      if (hbrTaskId == null) {
         if (other.hbrTaskId != null)
            return false;
      } else if (!hbrTaskId.equals(other.hbrTaskId))
         return false;
      if (moveContext == null) {
         if (other.moveContext != null)
            return false;
      } else if (!moveContext.equals(other.moveContext))
         return false;
      return true;
   }

   @Override
   public String toString() {
      return "StartMoveReplicaDestinationResponse [hbrTaskId=" + hbrTaskId + ", moveContext=" + moveContext + "]";
   }
}
