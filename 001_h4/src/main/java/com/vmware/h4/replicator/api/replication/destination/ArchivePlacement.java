/*
 * Value object locating an archive by datastore id and a folder on that datastore, with null-safe
 * value equality.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * Placement of corresponding archive: a datastore and a folder on it.
 */
public class ArchivePlacement {

   @NotNull
   public final String datastoreId;
   @NotNull
   public final String datastoreFolder;

   @JsonCreator
   public ArchivePlacement(@JsonProperty("datastoreId") String datastoreId,
                           @JsonProperty("datastoreFolder") String datastoreFolder) {
      this.datastoreId = datastoreId;
      this.datastoreFolder = datastoreFolder;
   }

   @Override
   public String toString() {
      return "ArchivePlacement{" +
         "datastoreId='" + datastoreId + '\'' +
         ", datastoreFolder='" + datastoreFolder + '\'' +
         '}';
   }

   /**
    * Two placements are equal when both datastore id and folder match, with null matching null.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ArchivePlacement that = (ArchivePlacement) o;
      return Objects.equals(datastoreId, that.datastoreId) &&
         Objects.equals(datastoreFolder, that.datastoreFolder);
   }

   @Override
   public int hashCode() {
      return Objects.hash(datastoreId, datastoreFolder);
   }
}
