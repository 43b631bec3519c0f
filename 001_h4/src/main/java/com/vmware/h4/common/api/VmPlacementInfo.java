/*
 * Placement of a VM's files: the vmx folder, the id of the datastore holding the vmx and the id of
 * that datastore's parent, plus a list of DiskPlacement entries. Jackson fills all four fields
 * through the constructor, with no copying or checks, so an absent property stays null. equals and
 * hashCode cover every field. Because the list is compared through List.equals, the same disk
 * placements in a different order make two values unequal.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;

import java.util.List;
import java.util.Objects;

public class VmPlacementInfo {
   /**
    * Only this field carries a version tag (4.4); the other three carry none.
    */
   @Since("4.4")
   public final String vmxFolder;
   public final String vmxDatastoreId;
   public final String vmxDatastoreParentId;
   public final List<DiskPlacement> diskPlacements;

   @JsonCreator
   public VmPlacementInfo(
         @JsonProperty("vmxFolder") String vmxFolder,
         @JsonProperty("vmxDatastoreId")
               String vmxDatastoreId,
         @JsonProperty("vmxDatastoreParentId") String vmxDatastoreParentId,
         @JsonProperty("diskPlacements")
               List<DiskPlacement> diskPlacements) {
      this.vmxFolder = vmxFolder;
      this.vmxDatastoreId = vmxDatastoreId;
      this.vmxDatastoreParentId = vmxDatastoreParentId;
      this.diskPlacements = diskPlacements;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VmPlacementInfo that = (VmPlacementInfo) o;
      // Every field is compared null-safely. Two values that both lack a vmxFolder still match on
      // that field.
      return Objects.equals(vmxFolder, that.vmxFolder) && Objects.equals(vmxDatastoreId, that.vmxDatastoreId)
             && Objects.equals(vmxDatastoreParentId, that.vmxDatastoreParentId)
             && Objects.equals(diskPlacements, that.diskPlacements);
   }

   @Override
   public int hashCode() {
      // Uses the same four fields as equals, so values that are equal produce the same hash.
      return Objects.hash(vmxFolder, vmxDatastoreId, vmxDatastoreParentId, diskPlacements);
   }

   @Override
   public String toString() {
      return "VmPlacementInfo{"
             + "vmxFolder='" + vmxFolder + '\''
             + "vmxDatastoreId='" + vmxDatastoreId + '\''
             + "vmxDatastoreParentId='" + vmxDatastoreParentId + '\''
             + ", diskPlacements=" + diskPlacements
             + '}';
   }
}
