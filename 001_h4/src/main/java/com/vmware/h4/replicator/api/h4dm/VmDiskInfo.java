/*
 * Disk description that adds a disk path and a change id to DiskInfo. Jackson builds it from nine
 * named JSON properties, and seven of them go to the superclass constructor with a null last
 * argument. Two objects are equal only if they are of the same class, the inherited equals holds
 * and both extra strings match. The hash mixes the inherited hash with the two strings. toDiskInfo
 * converts it back to a plain DiskInfo.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.inventory.DiskInfo;

import java.util.Objects;
import java.util.UUID;

@Since("4.2")
public class VmDiskInfo extends DiskInfo {
   public final String diskPath;
   public final String changeId;

   @JsonCreator
   public VmDiskInfo(
         @JsonProperty("diskKey") int diskKey,
         @JsonProperty("capacity") long capacity,
         @JsonProperty("diskType") String diskType,
         @JsonProperty("diskName") String diskName,
         @JsonProperty("uuid") UUID uuid,
         @JsonProperty("cryptoKey") CryptoKey cryptoKey,
         @JsonProperty("diskPath") String diskPath,
         @JsonProperty("changeId") String changeId,
         @JsonProperty("controllerInfo") ControllerInfo controllerInfo) {
      // The last superclass argument is null here because no JSON property supplies it.
      super(diskKey, capacity, diskType, diskName, uuid, cryptoKey, controllerInfo, null);
      this.diskPath = diskPath;
      this.changeId = changeId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      if (!super.equals(o)) {
         return false;
      }
      VmDiskInfo that = (VmDiskInfo) o;
      return Objects.equals(diskPath, that.diskPath) &&
            Objects.equals(changeId, that.changeId);
   }

   @Override
   public int hashCode() {

      return Objects.hash(super.hashCode(), diskPath, changeId);
   }

   @Override
   public String toString() {
      // Prints the two own fields first, then the inherited ones. controllerInfo and contentId are
      // left out.
      return "VmDiskInfo{" +
            "diskPath='" + diskPath + '\'' +
            ", changeId=" + changeId +
            ", diskKey=" + diskKey +
            ", capacity=" + capacity +
            ", diskType='" + diskType + '\'' +
            ", diskName='" + diskName + '\'' +
            ", uuid=" + uuid +
            ", cryptoKey=" + cryptoKey +
            '}';
   }

   /**
    * Copies the inherited fields, including contentId, into a new DiskInfo and drops diskPath and
    * changeId. This object's equals never returns true for the copy, because getClass differs.
    */
   public DiskInfo toDiskInfo() {
      return new DiskInfo(
            diskKey, capacity, diskType, diskName, uuid, cryptoKey, controllerInfo, contentId);
   }
}
