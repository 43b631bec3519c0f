/*
 * Holds one immutable telemetry record for a cold migration. It covers owner and name, VM hardware
 * shape (firmware, CPU, memory, NICs, disks), storage figures, target org, VDC and policy ids,
 * sync and power-on switches, and two timestamps. The constructor sets each field once; equals,
 * hashCode and toString all cover the same 22 fields. getModelId returns id as the record's key.
 * No sanitize is defined here, unlike CloudServiceData and L2VpnServerSessionData, so this class
 * passes nothing through TelemetryHelper.
 */
package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;

public class ColdMigrationData implements TelemetryData {

   public final String id;
   public final String owner;
   public final String name;
   /**
    * This field and the other boxed ones (Boolean, Integer, Long) may hold null. delayedSync,
    * powerOn and createdAt are primitives and cannot.
    */
   public final Boolean netCompression;
   public final String firmware;
   public final Boolean secureBoot;
   public final Integer cpuSockets;
   public final Integer cpuCoresPerSocket;
   public final Long totalMemory;
   public final Integer nics;
   public final Integer disksCount;
   public final Long storageRequirement;
   public final Long storageConsumption;
   public final String orgId;
   public final String vdcId;
   public final String storageProfileId;
   public final String placementPolicyId;
   public final String sizingPolicyId;
   /**
    * This class takes delayedSync before powerOn, while ColdMigrationTemplateData takes powerOn
    * before delayedSync. Both are boolean, so a swapped pair still compiles.
    */
   public final boolean delayedSync;
   public final boolean powerOn;
   public final Long lastSourceCheckin;
   public final long createdAt;

   /**
    * Positional constructor with runs of one type, such as storageRequirement and
    * storageConsumption (both Long) and orgId through sizingPolicyId (five Strings). Arguments
    * must match this list's order exactly.
    */
   public ColdMigrationData(String id, String owner, String name, Boolean netCompression, String firmware, Boolean secureBoot, Integer cpuSockets, Integer cpuCoresPerSocket, Long totalMemory, Integer nics, Integer disksCount, Long storageRequirement, Long storageConsumption, String orgId, String vdcId, String storageProfileId, String placementPolicyId, String sizingPolicyId, boolean delayedSync, boolean powerOn, Long lastSourceCheckin, long createdAt) {
      this.id = id;
      this.owner = owner;
      this.name = name;
      this.netCompression = netCompression;
      this.firmware = firmware;
      this.secureBoot = secureBoot;
      this.cpuSockets = cpuSockets;
      this.cpuCoresPerSocket = cpuCoresPerSocket;
      this.totalMemory = totalMemory;
      this.nics = nics;
      this.disksCount = disksCount;
      this.storageRequirement = storageRequirement;
      this.storageConsumption = storageConsumption;
      this.orgId = orgId;
      this.vdcId = vdcId;
      this.storageProfileId = storageProfileId;
      this.placementPolicyId = placementPolicyId;
      this.sizingPolicyId = sizingPolicyId;
      this.delayedSync = delayedSync;
      this.powerOn = powerOn;
      this.lastSourceCheckin = lastSourceCheckin;
      this.createdAt = createdAt;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ColdMigrationData that = (ColdMigrationData) o;
      // The three primitives compare with ==. The boxed numbers and the strings use
      // Objects.equals, so null matches null, and Integer and Long values compare by value rather
      // than by reference, which == on boxed values does not guarantee.
      return delayedSync == that.delayedSync &&
              powerOn == that.powerOn &&
              createdAt == that.createdAt &&
              Objects.equals(id, that.id) &&
              Objects.equals(owner, that.owner) &&
              Objects.equals(name, that.name) &&
              Objects.equals(netCompression, that.netCompression) &&
              Objects.equals(firmware, that.firmware) &&
              Objects.equals(secureBoot, that.secureBoot) &&
              Objects.equals(cpuSockets, that.cpuSockets) &&
              Objects.equals(cpuCoresPerSocket, that.cpuCoresPerSocket) &&
              Objects.equals(totalMemory, that.totalMemory) &&
              Objects.equals(nics, that.nics) &&
              Objects.equals(disksCount, that.disksCount) &&
              Objects.equals(storageRequirement, that.storageRequirement) &&
              Objects.equals(storageConsumption, that.storageConsumption) &&
              Objects.equals(orgId, that.orgId) &&
              Objects.equals(vdcId, that.vdcId) &&
              Objects.equals(storageProfileId, that.storageProfileId) &&
              Objects.equals(placementPolicyId, that.placementPolicyId) &&
              Objects.equals(sizingPolicyId, that.sizingPolicyId) &&
              Objects.equals(lastSourceCheckin, that.lastSourceCheckin);
   }

   @Override
   public int hashCode() {
      // Hashes the same 22 fields that equals compares, so objects that compare equal hash alike;
      // keep the two lists in step when adding a field.
      return Objects.hash(id, owner, name, netCompression, firmware, secureBoot, cpuSockets, cpuCoresPerSocket, totalMemory, nics, disksCount, storageRequirement, storageConsumption, orgId, vdcId, storageProfileId, placementPolicyId, sizingPolicyId, delayedSync, powerOn, lastSourceCheckin, createdAt);
   }

   @Override
   public String toString() {
      return "ColdMigrationData{" +
              "id='" + id + '\'' +
              ", owner='" + owner + '\'' +
              ", name='" + name + '\'' +
              ", netCompression=" + netCompression +
              ", firmware='" + firmware + '\'' +
              ", secureBoot=" + secureBoot +
              ", cpuSockets=" + cpuSockets +
              ", cpuCoresPerSocket=" + cpuCoresPerSocket +
              ", totalMemory=" + totalMemory +
              ", nics=" + nics +
              ", disksCount=" + disksCount +
              ", storageRequirement=" + storageRequirement +
              ", storageConsumption=" + storageConsumption +
              ", orgId='" + orgId + '\'' +
              ", vdcId='" + vdcId + '\'' +
              ", storageProfileId='" + storageProfileId + '\'' +
              ", placementPolicyId='" + placementPolicyId + '\'' +
              ", sizingPolicyId='" + sizingPolicyId + '\'' +
              ", delayedSync=" + delayedSync +
              ", powerOn=" + powerOn +
              ", lastSourceCheckin=" + lastSourceCheckin +
              ", createdAt=" + createdAt +
              '}';
   }

   /**
    * Returns id unchanged as the record's key; it is null if the constructor received null.
    */
   public String getModelId() {
      return id;
   }
}
