/*
 * Immutable description of one cold migration template as exchanged over JSON: its id, owner,
 * name, workload limit and count, an expiry value, target ids with display names, and two flags.
 * Jackson fills it through the annotated constructor, which copies each of the 20 properties
 * without checks. equals, hashCode and toString all cover the same 20 fields. Apart from an id,
 * owner, names, workloadCount and createdAt, it mirrors ColdMigrationTemplateSettings.
 */
package com.vmware.h4.cloud.api.model.replication.coldmigration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

@Since("4.7")
public class ColdMigrationTemplateInfo {

   public final UUID id;
   public final String owner;
   public final String name;
   /**
    * Boxed Boolean, so it can be null, unlike powerOn and delayedSync further down.
    */
   public final Boolean netCompression;
   /**
    * Both counts are nullable Integers; nothing here compares workloadCount to maxWorkloads, so
    * any pair of values, including null, is accepted.
    */
   public final Integer maxWorkloads;
   public final Integer workloadCount;
   /**
    * Nullable Long; no check ties it to createdAt.
    */
   public final Long validUntil;
   public final UUID orgId;
   public final String orgName;
   public final UUID vdcId;
   public final String vdcName;
   /**
    * Held as a String, while the vdc and policy ids beside it are UUIDs.
    */
   public final String storageProfileId;
   public final String storageProfileName;
   public final UUID placementPolicyId;
   public final String placementPolicyName;
   public final UUID sizingPolicyId;
   public final String sizingPolicyName;
   /**
    * Primitive booleans, never null. Direct Java callers pass powerOn before delayedSync here, the
    * reverse of ColdMigrationInfo, and a swap compiles silently because both are boolean.
    */
   public final boolean powerOn;
   public final boolean delayedSync;
   /**
    * Primitive long, so it always holds a number and equals compares it with ==.
    */
   public final long createdAt;

   @JsonCreator
   public ColdMigrationTemplateInfo(
      @JsonProperty("id") final UUID id,
      @JsonProperty("owner") final String owner,
      @JsonProperty("name") final String name,
      @JsonProperty("netCompression") final Boolean netCompression,
      @JsonProperty("maxWorkloads") final Integer maxWorkloads,
      @JsonProperty("workloadCount") final Integer workloadCount,
      @JsonProperty("validUntil") final Long validUntil,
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
      @JsonProperty("powerOn") final boolean powerOn,
      @JsonProperty("delayedSync") final boolean delayedSync,
      @JsonProperty("createdAt") final long createdAt
   ) {
      // Every argument is stored as given; null names or ids are kept, with no defaults applied.
      this.id = id;
      this.owner = owner;
      this.name = name;
      this.netCompression = netCompression;
      this.maxWorkloads = maxWorkloads;
      this.workloadCount = workloadCount;
      this.validUntil = validUntil;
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
      this.powerOn = powerOn;
      this.delayedSync = delayedSync;
      this.createdAt = createdAt;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {return true;}
      // getClass() equality keeps subclass instances unequal to this class even when all fields
      // match.
      if (o == null || getClass() != o.getClass()) {return false;}
      final ColdMigrationTemplateInfo that = (ColdMigrationTemplateInfo) o;
      // The primitives are compared with == and the rest with Objects.equals, which treats two
      // nulls as equal. For example, two templates that both lack maxWorkloads still compare equal
      // if everything else matches.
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
         Objects.equals(orgName, that.orgName) &&
         Objects.equals(vdcId, that.vdcId) &&
         Objects.equals(vdcName, that.vdcName) &&
         Objects.equals(storageProfileId, that.storageProfileId) &&
         Objects.equals(storageProfileName, that.storageProfileName) &&
         Objects.equals(placementPolicyId, that.placementPolicyId) &&
         Objects.equals(placementPolicyName, that.placementPolicyName) &&
         Objects.equals(sizingPolicyId, that.sizingPolicyId) &&
         Objects.equals(sizingPolicyName, that.sizingPolicyName);
   }

   @Override
   public int hashCode() {
      // Uses the same 20 fields as equals, so equal templates always hash alike. Keep this list,
      // equals and toString in step when a field is added.
      return Objects.hash(
         id,
         owner,
         name,
         netCompression,
         maxWorkloads,
         workloadCount,
         validUntil,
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
         powerOn,
         delayedSync,
         createdAt
      );
   }

   @Override
   public String toString() {
      // Quotes String values in single quotes and leaves numbers, UUIDs and booleans bare, so a
      // null maxWorkloads prints as maxWorkloads=null.
      return "ColdMigrationTemplateInfo{" +
         "id=" + id +
         ", owner='" + owner + '\'' +
         ", name='" + name + '\'' +
         ", netCompression=" + netCompression +
         ", maxWorkloads=" + maxWorkloads +
         ", workloadCount=" + workloadCount +
         ", validUntil=" + validUntil +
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
         ", powerOn=" + powerOn +
         ", delayedSync=" + delayedSync +
         ", createdAt=" + createdAt +
         '}';
   }

}
