/*
 * Immutable snapshot of one cold migration as exchanged over JSON: 24 values, mostly UUID or
 * String ids paired with display names, plus a nested HardwareInfo, a VimLocation, flags and
 * timestamps. Jackson builds it through the annotated constructor, which stores each property
 * unchanged and checks none of them. Equality is deep: it reaches into HardwareInfo and, through
 * its disk list, into each ColdMigrationDiskInfo. All three classes must therefore keep equals,
 * hashCode and toString covering the same fields.
 */
package com.vmware.h4.cloud.api.model.replication.coldmigration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.vm.VimLocation;

import java.util.Objects;
import java.util.UUID;

@Since("4.7")
public class ColdMigrationInfo {

   public final UUID id;
   public final String owner;
   public final String name;
   /**
    * Boxed, so it can be null, unlike delayedSync and powerOn; equals compares it with
    * Objects.equals and toString prints a null as the bare word null.
    */
   public final Boolean netCompression;
   public final String state;
   /**
    * Nested value whose own equals decides this field's part of equality, including its list of
    * ColdMigrationDiskInfo.
    */
   public final HardwareInfo hardwareInfo;
   /**
    * Held as a plain String and printed in full by toString like every other field.
    */
   public final String confirmationToken;
   public final UUID orgId;
   public final String orgName;
   public final UUID vdcId;
   public final String vdcName;
   public final String storageProfileId;
   public final String storageProfileName;
   public final UUID placementPolicyId;
   public final String placementPolicyName;
   public final UUID sizingPolicyId;
   public final String sizingPolicyName;
   /**
    * delayedSync and powerOn are primitives and never null. Direct Java callers must pass them in
    * this order, delayedSync first, which is the reverse of ColdMigrationTemplateInfo and
    * ColdMigrationTemplateSettings. Both are boolean, so a swap still compiles.
    */
   public final boolean delayedSync;
   public final boolean powerOn;
   /**
    * Compared and hashed through VimLocation's own equals and hashCode.
    */
   public final VimLocation vimLocation;
   public final String recoveredVmId;
   public final String recoveredVappId;
   /**
    * A nullable Long, whereas createdAt below is a primitive long that always holds a number.
    */
   public final Long lastSourceCheckin;
   public final long createdAt;

   @JsonCreator
   public ColdMigrationInfo(
      @JsonProperty("id") final UUID id,
      @JsonProperty("owner") final String owner,
      @JsonProperty("name") final String name,
      @JsonProperty("netCompression") final Boolean netCompression,
      @JsonProperty("state") final String state,
      @JsonProperty("hardwareInfo") final HardwareInfo hardwareInfo,
      @JsonProperty("confirmationToken") final String confirmationToken,
      @JsonProperty("orgId") final UUID orgId,
      @JsonProperty("orgName") final String orgName,
      @JsonProperty("vdcId") final UUID vdcId,
      @JsonProperty("vdcName") final String vdcName,
      @JsonProperty("storageProfileId") final String storageProfileId,
      @JsonProperty("storageProfileName") final String storageProfileName,
      @JsonProperty("placementPolicyId") final UUID placementPolicyId,
      @JsonProperty("placementPolicyName") final String placementPolicyName,
      @JsonProperty("sizingPolicyId") final UUID sizingPolicyId,
      @JsonProperty("sizingPolicyName") final String sizingPolicyName,
      @JsonProperty("delayedSync") final boolean delayedSync,
      @JsonProperty("powerOn") final boolean powerOn,
      @JsonProperty("vimLocation") final VimLocation vimLocation,
      @JsonProperty("recoveredVmId") final String recoveredVmId,
      @JsonProperty("recoveredVappId") final String recoveredVappId,
      @JsonProperty("lastSourceCheckin") final Long lastSourceCheckin,
      @JsonProperty("createdAt") final long createdAt
   ) {
      // Plain assignments with no null or range checks: a missing id or hardwareInfo is stored as
      // null and only shows up when a caller reads the field.
      this.id = id;
      this.owner = owner;
      this.name = name;
      this.netCompression = netCompression;
      this.state = state;
      this.hardwareInfo = hardwareInfo;
      this.confirmationToken = confirmationToken;
      this.orgId = orgId;
      this.orgName = orgName;
      this.vdcId = vdcId;
      this.vdcName = vdcName;
      this.storageProfileId = storageProfileId;
      this.storageProfileName = storageProfileName;
      this.placementPolicyId = placementPolicyId;
      this.placementPolicyName = placementPolicyName;
      this.sizingPolicyId = sizingPolicyId;
      this.sizingPolicyName = sizingPolicyName;
      this.delayedSync = delayedSync;
      this.powerOn = powerOn;
      this.vimLocation = vimLocation;
      this.recoveredVmId = recoveredVmId;
      this.recoveredVappId = recoveredVappId;
      this.lastSourceCheckin = lastSourceCheckin;
      this.createdAt = createdAt;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {return true;}
      // Comparing getClass() rather than using instanceof means an instance of a subclass is never
      // equal to a plain ColdMigrationInfo, even with identical fields.
      if (o == null || getClass() != o.getClass()) {return false;}
      final ColdMigrationInfo that = (ColdMigrationInfo) o;
      // The && chain stops at the first mismatch, and primitives use == because they cannot be
      // null. Comparing hardwareInfo calls HardwareInfo.equals, which compares disk lists element
      // by element in order. Two migrations whose disks are the same but listed in a different
      // order are therefore unequal.
      return delayedSync == that.delayedSync &&
         powerOn == that.powerOn &&
         createdAt == that.createdAt &&
         Objects.equals(id, that.id) &&
         Objects.equals(owner, that.owner) &&
         Objects.equals(name, that.name) &&
         Objects.equals(netCompression, that.netCompression) &&
         Objects.equals(state, that.state) &&
         Objects.equals(hardwareInfo, that.hardwareInfo) &&
         Objects.equals(confirmationToken, that.confirmationToken) &&
         Objects.equals(orgId, that.orgId) &&
         Objects.equals(orgName, that.orgName) &&
         Objects.equals(vdcId, that.vdcId) &&
         Objects.equals(vdcName, that.vdcName) &&
         Objects.equals(storageProfileId, that.storageProfileId) &&
         Objects.equals(storageProfileName, that.storageProfileName) &&
         Objects.equals(placementPolicyId, that.placementPolicyId) &&
         Objects.equals(placementPolicyName, that.placementPolicyName) &&
         Objects.equals(sizingPolicyId, that.sizingPolicyId) &&
         Objects.equals(sizingPolicyName, that.sizingPolicyName) &&
         Objects.equals(vimLocation, that.vimLocation) &&
         Objects.equals(recoveredVmId, that.recoveredVmId) &&
         Objects.equals(recoveredVappId, that.recoveredVappId) &&
         Objects.equals(lastSourceCheckin, that.lastSourceCheckin);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the 24 fields that equals compares, so equal objects get equal hashes. A
      // new field has to be added here, in equals and in toString together, or hash-based
      // collections will misbehave.
      return Objects.hash(
         id,
         owner,
         name,
         netCompression,
         state,
         hardwareInfo,
         confirmationToken,
         orgId,
         orgName,
         vdcId,
         vdcName,
         storageProfileId,
         storageProfileName,
         placementPolicyId,
         placementPolicyName,
         sizingPolicyId,
         sizingPolicyName,
         delayedSync,
         powerOn,
         vimLocation,
         recoveredVmId,
         recoveredVappId,
         lastSourceCheckin,
         createdAt
      );
   }

   @Override
   public String toString() {
      // String fields are wrapped in single quotes and other fields are not. A null String prints
      // as 'null', which looks the same as the text null. hardwareInfo expands through its own
      // toString, which also prints every disk.
      return "ColdMigrationInfo{" +
         "id=" + id +
         ", owner='" + owner + '\'' +
         ", name='" + name + '\'' +
         ", netCompression=" + netCompression +
         ", state='" + state + '\'' +
         ", hardwareInfo=" + hardwareInfo +
         ", confirmationToken='" + confirmationToken + '\'' +
         ", orgId=" + orgId +
         ", orgName='" + orgName + '\'' +
         ", vdcId=" + vdcId +
         ", vdcName='" + vdcName + '\'' +
         ", storageProfileId='" + storageProfileId + '\'' +
         ", storageProfileName='" + storageProfileName + '\'' +
         ", placementPolicyId=" + placementPolicyId +
         ", placementPolicyName='" + placementPolicyName + '\'' +
         ", sizingPolicyId=" + sizingPolicyId +
         ", sizingPolicyName='" + sizingPolicyName + '\'' +
         ", delayedSync=" + delayedSync +
         ", powerOn=" + powerOn +
         ", vimLocation=" + vimLocation +
         ", recoveredVmId='" + recoveredVmId + '\'' +
         ", recoveredVappId='" + recoveredVappId + '\'' +
         ", lastSourceCheckin=" + lastSourceCheckin +
         ", createdAt=" + createdAt +
         '}';
   }

}
