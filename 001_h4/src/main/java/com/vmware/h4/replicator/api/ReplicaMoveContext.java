/*
 * Holds the context of a replica move: the placement in moveSettings, the disks as they were
 * before the move, and the source vcId, datastore id and folder. Jackson fills it through the
 * annotated constructor without checks. equals, hashCode and toString cover all five fields, so
 * comparing two contexts also compares their disk lists element by element through
 * ReplicaDiskInfo.equals.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

public class ReplicaMoveContext {

   public final @Valid ReplicationPlacement moveSettings;
   /**
    * Kept as passed, so equality depends on list order: the same disks in a different order make
    * two contexts unequal.
    */
   public final List<ReplicaDiskInfo> disksBeforeMove;

   @Since("4.3")
   public final String sourceVcId;

   @Since("4.3")
   public final String sourcePlacementDatastoreId;

   @Since("4.3")
   public final String sourcePlacementDatastoreFolder;

   @JsonCreator
   public ReplicaMoveContext(
         @JsonProperty("moveSettings") ReplicationPlacement moveSettings,
         @JsonProperty("disksBeforeMove") List<ReplicaDiskInfo> disksBeforeMove,
         @JsonProperty("sourceVcId") String sourceVcId,
         @JsonProperty("sourcePlacementDatastoreId") String sourcePlacementDatastoreId,
         @JsonProperty("sourcePlacementDatastoreFolder") String sourcePlacementDatastoreFolder) {

      this.moveSettings = moveSettings;
      this.disksBeforeMove = disksBeforeMove;
      this.sourceVcId = sourceVcId;
      this.sourcePlacementDatastoreId = sourcePlacementDatastoreId;
      this.sourcePlacementDatastoreFolder = sourcePlacementDatastoreFolder;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ReplicaMoveContext that = (ReplicaMoveContext) o;
      return Objects.equals(moveSettings, that.moveSettings) &&
            Objects.equals(disksBeforeMove, that.disksBeforeMove) &&
            Objects.equals(sourceVcId, that.sourceVcId) &&
            Objects.equals(sourcePlacementDatastoreId, that.sourcePlacementDatastoreId) &&
            Objects.equals(sourcePlacementDatastoreFolder, that.sourcePlacementDatastoreFolder);
   }

   @Override
   public int hashCode() {
      return Objects.hash(
            moveSettings,
            disksBeforeMove,
            sourceVcId,
            sourcePlacementDatastoreId,
            sourcePlacementDatastoreFolder);
   }

   @Override
   public String toString() {
      // Embeds each disk's full toString, so the output grows with the number of disks.
      return "ReplicaMoveContext{" +
            "moveSettings=" + moveSettings +
            ", disksBeforeMove=" + disksBeforeMove +
            ", sourceVcId='" + sourceVcId + '\'' +
            ", sourcePlacementDatastoreId='" + sourcePlacementDatastoreId + '\'' +
            ", sourcePlacementDatastoreFolder='" + sourcePlacementDatastoreFolder + '\'' +
            '}';
   }
}
