/*
 * Immutable description of one virtual disk, read from JSON through the annotated constructor and
 * held in VM records such as ExtendedVmInfo. Every field is final, so the with-methods return a
 * fresh copy with one field swapped. A nested ControllerInfo gives the controller kind, bus number
 * and unit number. It appears in toString, but DiskInfo equality and hashing leave it out.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

public class DiskInfo {
   public final int diskKey;
   public final long capacity;
   public final String diskType;
   public final String diskName;
   public final UUID uuid;
   @Since("4.1")
   public final CryptoKey cryptoKey;
   @Since("4.2")
   public final ControllerInfo controllerInfo;
   @Since("4.3")
   public final String contentId;

   @JsonCreator
   public DiskInfo(
         @JsonProperty("diskKey") int diskKey,
         @JsonProperty("capacity") long capacity,
         @JsonProperty("diskType") String diskType,
         @JsonProperty("diskName") String diskName,
         @JsonProperty("uuid") UUID uuid,
         @JsonProperty("cryptoKey") CryptoKey cryptoKey,
         @JsonProperty("controllerInfo") ControllerInfo controllerInfo,
         @JsonProperty("contentId") String contentId
   ) {
      this.diskKey = diskKey;
      this.capacity = capacity;
      this.diskType = diskType;
      this.diskName = diskName;
      this.uuid = uuid;
      this.cryptoKey = cryptoKey;
      this.controllerInfo = controllerInfo;
      this.contentId = contentId;
   }

   /**
    * Copies every other field unchanged. Because controllerInfo is left out of equals, the copy
    * still equals the original.
    */
   public DiskInfo withControllerInfo(final ControllerInfo updatedControllerInfo) {
      return new DiskInfo(diskKey, capacity, diskType, diskName, uuid, cryptoKey, updatedControllerInfo, contentId);
   }

   /**
    * Returns a copy that differs only in contentId. That field does count toward equality, so the
    * result equals the original only if the two ids match.
    */
   public DiskInfo withContentId(final String updatedContentId) {
      return new DiskInfo(diskKey, capacity, diskType, diskName, uuid, cryptoKey, controllerInfo, updatedContentId);
   }

   /**
    * Names a controller by its kind plus bus and unit numbers; equality needs all three to match.
    */
   public static class ControllerInfo {

      public final String kind;
      public final int busNumber;
      public final int unitNumber;

      @JsonCreator
      public ControllerInfo(@JsonProperty("kind") String kind,
            @JsonProperty("busNumber") int busNumber,
            @JsonProperty("unitNumber") int unitNumber) {
         this.kind = kind;
         this.busNumber = busNumber;
         this.unitNumber = unitNumber;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         // Uses instanceof rather than a class check, so a subclass instance can equal a plain
         // ControllerInfo; null also fails here.
         if (!(o instanceof ControllerInfo)) {
            return false;
         }
         ControllerInfo that = (ControllerInfo) o;
         return busNumber == that.busNumber &&
               unitNumber == that.unitNumber &&
               Objects.equals(kind, that.kind);
      }

      @Override
      public int hashCode() {
         return Objects.hash(kind, busNumber, unitNumber);
      }

      @Override
      public String toString() {
         return "ControllerInfo{" +
               "kind='" + kind + '\'' +
               ", busNumber=" + busNumber +
               ", unitNumber=" + unitNumber +
               '}';
      }
   }

   @Override
   public String toString() {
      return "DiskInfo{" +
            "diskKey=" + diskKey +
            ", capacity=" + capacity +
            ", diskType='" + diskType + '\'' +
            ", diskName='" + diskName + '\'' +
            ", uuid=" + uuid +
            ", cryptoKey=" + cryptoKey +
            ", controllerInfo=" + controllerInfo +
            ", contentId='" + contentId + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      DiskInfo diskInfo = (DiskInfo) o;
      // Compares every field except controllerInfo, and hashCode omits it too, so disks that
      // differ only in their controller are equal and share a hash.
      return diskKey == diskInfo.diskKey &&
            capacity == diskInfo.capacity &&
            Objects.equals(diskType, diskInfo.diskType) &&
            Objects.equals(diskName, diskInfo.diskName) &&
            Objects.equals(uuid, diskInfo.uuid) &&
            Objects.equals(cryptoKey, diskInfo.cryptoKey) &&
            Objects.equals(contentId, diskInfo.contentId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(diskKey, capacity, diskType, diskName, uuid, cryptoKey, contentId);
   }
}
