/*
 * Immutable JSON input describing a cold migration template to be set up: a name, optional
 * compression, limit and expiry values, a vdc id, optional storage and policy ids, and two flags.
 * Jackson fills it through the annotated constructor, which copies values without checks. The Bean
 * Validation constraints on name and vdcId act only when a validator is run on the object.
 */
package com.vmware.h4.cloud.api.model.replication.coldmigration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Since("4.7")
public class ColdMigrationTemplateSettings {

   @NotNull
   @Size(min = 1, max = 255)
   public final String name;
   /**
    * These four optional values carry no constraint annotations, so any value including null
    * passes validation.
    */
   public final Boolean netCompression;
   public final Integer maxWorkloads;
   public final Long validUntil;
   /**
    * The only required field besides name; a null vdcId is still accepted by the constructor and
    * is rejected only by a validator.
    */
   @NotNull
   public final UUID vdcId;
   public final String storageProfileId;
   public final UUID placementPolicyId;
   public final UUID sizingPolicyId;
   /**
    * Primitive booleans, never null: a caller cannot tell from this object whether the JSON set
    * them or not.
    */
   public final boolean powerOn;
   public final boolean delayedSync;

   /**
    * Java callers pass powerOn before delayedSync; both are boolean, so swapping them compiles
    * without error.
    */
   @JsonCreator
   public ColdMigrationTemplateSettings(
      @JsonProperty("name") final String name,
      @JsonProperty("netCompression") final Boolean netCompression,
      @JsonProperty("maxWorkloads") final Integer maxWorkloads,
      @JsonProperty("validUntil") final Long validUntil,
      @JsonProperty("vdcId") final UUID vdcId,
      @JsonProperty("storageProfileId") final String storageProfileId,
      @JsonProperty("placementPolicyId") final UUID placementPolicyId,
      @JsonProperty("sizingPolicyId") final UUID sizingPolicyId,
      @JsonProperty("powerOn") final boolean powerOn,
      @JsonProperty("delayedSync") final boolean delayedSync
   ) {
      // Assignments only: the constraints above are not checked here, so an invalid instance can
      // exist until validation runs.
      this.name = name;
      this.netCompression = netCompression;
      this.maxWorkloads = maxWorkloads;
      this.validUntil = validUntil;
      this.vdcId = vdcId;
      this.storageProfileId = storageProfileId;
      this.placementPolicyId = placementPolicyId;
      this.sizingPolicyId = sizingPolicyId;
      this.powerOn = powerOn;
      this.delayedSync = delayedSync;
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {return true;}
      // getClass() equality means subclass instances never equal instances of this class.
      if (o == null || getClass() != o.getClass()) {return false;}
      final ColdMigrationTemplateSettings that = (ColdMigrationTemplateSettings) o;
      // Compares all 10 fields, primitives with == and the rest with Objects.equals, stopping at
      // the first difference.
      return powerOn == that.powerOn &&
         delayedSync == that.delayedSync &&
         Objects.equals(name, that.name) &&
         Objects.equals(netCompression, that.netCompression) &&
         Objects.equals(maxWorkloads, that.maxWorkloads) &&
         Objects.equals(validUntil, that.validUntil) &&
         Objects.equals(vdcId, that.vdcId) &&
         Objects.equals(storageProfileId, that.storageProfileId) &&
         Objects.equals(placementPolicyId, that.placementPolicyId) &&
         Objects.equals(sizingPolicyId, that.sizingPolicyId);
   }

   @Override
   public int hashCode() {
      // Hashes the same 10 fields that equals compares, which keeps equal settings on equal
      // hashes.
      return Objects.hash(
         name,
         netCompression,
         maxWorkloads,
         validUntil,
         vdcId,
         storageProfileId,
         placementPolicyId,
         sizingPolicyId,
         powerOn,
         delayedSync
      );
   }

   @Override
   public String toString() {
      return "ColdMigrationTemplateSettings{" +
         "name='" + name + '\'' +
         ", netCompression=" + netCompression +
         ", maxWorkloads=" + maxWorkloads +
         ", validUntil=" + validUntil +
         ", vdcId=" + vdcId +
         ", storageProfileId='" + storageProfileId + '\'' +
         ", placementPolicyId=" + placementPolicyId +
         ", sizingPolicyId=" + sizingPolicyId +
         ", powerOn=" + powerOn +
         ", delayedSync=" + delayedSync +
         '}';
   }

}
