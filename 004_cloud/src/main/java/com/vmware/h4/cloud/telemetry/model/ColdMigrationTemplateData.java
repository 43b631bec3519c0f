/*
 * Holds one immutable telemetry record for a cold migration template. It covers owner and name,
 * workload limit and count, validUntil, target org, VDC and policy ids, power-on and sync
 * switches, and creation time. Every field is final and set once by the constructor; equals,
 * hashCode and toString cover the same 15 fields. No sanitize is defined here, so nothing in this
 * record passes through TelemetryHelper in this class.
 */
package com.vmware.h4.cloud.telemetry.model;

import com.vmware.h4.common.telemetry.TelemetryData;

import java.util.Objects;

public class ColdMigrationTemplateData implements TelemetryData {

   public final String id;
   public final String owner;
   public final String name;
   public final Boolean netCompression;
   /**
    * maxWorkloads and workloadCount are both Integer and adjacent in the constructor, so a swap
    * compiles. No check ties workloadCount to maxWorkloads, and either may be null.
    */
   public final Integer maxWorkloads;
   public final Integer workloadCount;
   public final Long validUntil;
   public final String orgId;
   public final String vdcId;
   public final String storageProfileId;
   public final String placementPolicyId;
   public final String sizingPolicyId;
   /**
    * powerOn precedes delayedSync here, the reverse of ColdMigrationData's constructor; map
    * arguments by name when moving values between the two.
    */
   public final boolean powerOn;
   public final boolean delayedSync;
   public final long createdAt;

   /**
    * Positional arguments with long same-typed runs, notably orgId through sizingPolicyId (five
    * Strings); order must match this list.
    */
   public ColdMigrationTemplateData(String id, String owner, String name, Boolean netCompression, Integer maxWorkloads, Integer workloadCount, Long validUntil, String orgId, String vdcId, String storageProfileId, String placementPolicyId, String sizingPolicyId, boolean powerOn, boolean delayedSync, long createdAt) {
      this.id = id;
      this.owner = owner;
      this.name = name;
      this.netCompression = netCompression;
      this.maxWorkloads = maxWorkloads;
      this.workloadCount = workloadCount;
      this.validUntil = validUntil;
      this.orgId = orgId;
      this.vdcId = vdcId;
      this.storageProfileId = storageProfileId;
      this.placementPolicyId = placementPolicyId;
      this.sizingPolicyId = sizingPolicyId;
      this.powerOn = powerOn;
      this.delayedSync = delayedSync;
      this.createdAt = createdAt;
   }

   /**
    * Returns id as stored, serving as the record's key.
    */
   public String getModelId() {
      return id;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ColdMigrationTemplateData that = (ColdMigrationTemplateData) o;
      // Uses == for the two booleans and createdAt, and Objects.equals for the boxed and string
      // fields, so null matches null and boxed numbers compare by value.
      return powerOn == that.powerOn &&
              delayedSync == that.delayedSync &&
              createdAt == that.createdAt &&
              Objects.equals(id, that.id) &&
              Objects.equals(owner, that.owner) &&
              Objects.equals(name, that.name) &&
              Objects.equals(netCompression, that.netCompression) &&
              Objects.equals(maxWorkloads, that.maxWorkloads) &&
              Objects.equals(workloadCount, that.workloadCount) &&
              Objects.equals(validUntil, that.validUntil) &&
              Objects.equals(orgId, that.orgId) &&
              Objects.equals(vdcId, that.vdcId) &&
              Objects.equals(storageProfileId, that.storageProfileId) &&
              Objects.equals(placementPolicyId, that.placementPolicyId) &&
              Objects.equals(sizingPolicyId, that.sizingPolicyId);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the 15 fields equals compares, keeping hashes of equal objects equal.
      return Objects.hash(id, owner, name, netCompression, maxWorkloads, workloadCount, validUntil, orgId, vdcId, storageProfileId, placementPolicyId, sizingPolicyId, powerOn, delayedSync, createdAt);
   }

   @Override
   public String toString() {
      return "ColdMigrationTemplateData{" +
              "id='" + id + '\'' +
              ", owner='" + owner + '\'' +
              ", name='" + name + '\'' +
              ", netCompression=" + netCompression +
              ", maxWorkloads=" + maxWorkloads +
              ", workloadCount=" + workloadCount +
              ", validUntil=" + validUntil +
              ", orgId=" + orgId +
              ", vdcId=" + vdcId +
              ", storageProfileId='" + storageProfileId + '\'' +
              ", placementPolicyId=" + placementPolicyId +
              ", sizingPolicyId=" + sizingPolicyId +
              ", powerOn=" + powerOn +
              ", delayedSync=" + delayedSync +
              ", createdAt=" + createdAt +
              '}';
   }
}
