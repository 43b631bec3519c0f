/*
 * Immutable JSON-bound request that carries one move task id, with value equality on that id.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class WaitMoveRequest {

   public final String hbrMoveTaskId;

   @JsonCreator
   public WaitMoveRequest(@JsonProperty("hbrMoveTaskId") String hbrMoveTaskId) {
      this.hbrMoveTaskId = hbrMoveTaskId;
   }

   /**
    * One-field form of the 31-multiplier hash: the result is 31 + the id's hash, or 31 when the id
    * is null.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((hbrMoveTaskId == null) ? 0 : hbrMoveTaskId.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      WaitMoveRequest other = (WaitMoveRequest) obj;
      // A null id equals only another null id; otherwise the ids are compared with String
      // equality, which is case-sensitive.
      if (hbrMoveTaskId == null) {
         if (other.hbrMoveTaskId != null)
            return false;
      } else if (!hbrMoveTaskId.equals(other.hbrMoveTaskId))
         return false;
      return true;
   }

   @Override
   public String toString() {
      return "WaitMoveRequest [hbrMoveTaskId=" + hbrMoveTaskId + "]";
   }

}
