/*
 * Immutable value holding one disk's UUID and two nullable Long numbers, which Jackson builds
 * through the annotated constructor from the JSON properties id, syncOffset and capacity. equals,
 * hashCode and toString all read the same three fields. HardwareInfo depends on this equals when
 * it compares its disk lists, so the two classes must stay in step.
 */
package com.vmware.h4.cloud.api.model.replication.coldmigration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

@Since("4.7")
public class ColdMigrationDiskInfo {

   public final UUID id;
   /**
    * Both numbers are boxed Longs and may be null; equals and hashCode accept null through
    * Objects.equals and Objects.hash.
    */
   public final Long syncOffset;
   public final Long capacity;

   @JsonCreator
   public ColdMigrationDiskInfo(
      @JsonProperty("id") final UUID id,
      @JsonProperty("syncOffset") final Long syncOffset,
      @JsonProperty("capacity") final Long capacity
   ) {
      this.id = id;
      this.syncOffset = syncOffset;
      this.capacity = capacity;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {return true;}
      if (o == null || getClass() != o.getClass()) {return false;}
      final ColdMigrationDiskInfo that = (ColdMigrationDiskInfo) o;
      return Objects
         .equals(id, that.id) &&
         Objects.equals(syncOffset, that.syncOffset) &&
         Objects.equals(capacity, that.capacity);
   }

   @Override
   public int hashCode() {
      // Objects.hash folds the fields with a factor of 31 starting from 1, so an instance with all
      // three fields null hashes to 1 → 31 → 961 → 29791.
      return Objects.hash(id, syncOffset, capacity);
   }

   @Override
   public String toString() {
      return "ColdMigrationDiskInfo{" +
         "id=" + id +
         ", syncOffset=" + syncOffset +
         ", capacity=" + capacity +
         '}';
   }

}
