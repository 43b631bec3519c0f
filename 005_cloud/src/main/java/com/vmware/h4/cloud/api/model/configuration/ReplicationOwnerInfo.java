/*
 * Immutable JSON model carrying one flag, replicationOwnerAdmin, set once by the Jackson
 * constructor. equals, hashCode and toString all derive from it, so two instances are equal
 * exactly when they share the same class and flag value.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Holds whether the replication owner is an administrator.
 */
@Since("4.4")
public class ReplicationOwnerInfo {

   public final boolean replicationOwnerAdmin;

   @JsonCreator
   public ReplicationOwnerInfo(
      @JsonProperty("replicationOwnerAdmin") boolean replicationOwnerAdmin) {
      this.replicationOwnerAdmin = replicationOwnerAdmin;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ReplicationOwnerInfo ownerInfo = (ReplicationOwnerInfo) o;
      return replicationOwnerAdmin == ownerInfo.replicationOwnerAdmin;
   }

   @Override
   public int hashCode() {
      // Objects.hash wraps the flag in a one-element array, so the result is 31 plus
      // Boolean.hashCode of the flag; for true that is 31 + 1231 = 1262.
      return Objects.hash(replicationOwnerAdmin);
   }

   @Override
   public String toString() {
      return "ReplicationOwnerInfo{"
            + "replicationOwnerAdmin=" + replicationOwnerAdmin
            + '}';
   }
}
