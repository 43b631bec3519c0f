/*
 * Holds an SLA profile's id and display name, filled by Jackson through the annotated constructor,
 * and compares by value.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ReplicationSlaProfile {

   public final String id;
   public final String displayName;

   @JsonCreator
   public ReplicationSlaProfile(
         @JsonProperty("id") String id,
         @JsonProperty("displayName") String displayName) {
      this.id = id;
      this.displayName = displayName;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // getClass() rather than instanceof, so an instance of a subclass never equals a plain
      // profile, even with the same two fields.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ReplicationSlaProfile that = (ReplicationSlaProfile) o;
      // Both fields take part, and Objects.equals lets either be null; hashCode hashes the same
      // pair, so equal profiles share a hash code.
      return Objects.equals(id, that.id) && Objects.equals(displayName, that.displayName);
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, displayName);
   }

   @Override
   public String toString() {
      return "ReplicationSlaProfile{id='" + id + "', displayName='" + displayName + "'}";
   }
}
