/*
 * Immutable description of where a replication stores its replica files: vCenter, datastore and
 * folder, optional per-disk placements, a seed-UUID check flag and an optional storage profile.
 * Jackson builds it through the constructor, which replaces a missing disk list and a missing
 * seed-UUID flag with defaults. The with* methods copy it with one value replaced. Equality,
 * hashing and toString cover all six fields.
 */
package com.vmware.h4.replicator.api.replication.destination;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@Api(value = "${replication.placement.example}")
@ApiModel(description = "Placement settings used during initial replication configuration.")
public class ReplicationPlacement {

   @ApiModelProperty(value = "The managed object ID of the datastore where placing the replica files.")
   @NotNull
   public final String datastoreId;

   @ApiModelProperty(value = "The folder on the datastore where placing the replica files.")
   @NotNull
   public final String datastoreFolder;

   @ApiModelProperty(value = "The UUID of the vCenter Server instance where placing the replication.")
   @NotNull
   public final String vcId;

   @ApiModelProperty(value = "The placement information for the disks.")
   @Valid
   public final List<DiskPlacement> disks;

   /**
    * A primitive boolean, so it holds a value once the object is built; the constructor's Boolean
    * parameter is what lets an absent property take a default.
    */
   @ApiModelProperty(value = "Whether to validate the UUIDs of the seed disks.")
   public final boolean validateSeedUuids;

   @ApiModelProperty(value = "The managed object ID of the storage profile.")
   @Since(value = "3.5")
   public final String storageProfileId;

   @JsonCreator
   public ReplicationPlacement(@JsonProperty(value = "datastoreId", required = true) String datastoreId,
                               @JsonProperty(value = "datastoreFolder", required = true) String datastoreFolder,
                               @JsonProperty(value = "vcId", required = true) String vcId,
                               @JsonProperty(value = "disks") List<DiskPlacement> disks,
                               @JsonProperty(value = "validateSeedUuids") Boolean validateSeedUuids,
                               @JsonProperty(value = "storageProfileId") String storageProfileId) {

      this.datastoreId      = datastoreId;
      this.datastoreFolder  = datastoreFolder;
      this.vcId             = vcId;
      // A null list becomes an immutable empty list, so code reading disks can iterate without a
      // null check, but adding to that list throws UnsupportedOperationException.
      this.disks            = disks != null ? disks : Collections.emptyList();
      // An absent flag means validate: null gives true and an explicit false is kept, so JSON
      // without validateSeedUuids yields true and validateSeedUuids:false yields false.
      this.validateSeedUuids = validateSeedUuids != null ? validateSeedUuids : true;
      this.storageProfileId = storageProfileId;
   }

   /**
    * The primitive flag is autoboxed back through the Boolean parameter, so the copy keeps the
    * current value instead of falling back to the default of true.
    */
   public ReplicationPlacement withDatastoreFolder(String newDatastoreFolder) {
      return new ReplicationPlacement(this.datastoreId, newDatastoreFolder, this.vcId, this.disks, this.validateSeedUuids, storageProfileId);
   }

   /**
    * withDisks(null) does not store null, because the constructor turns it into the empty list.
    */
   public ReplicationPlacement withDisks(List<DiskPlacement> newDisks) {
      return new ReplicationPlacement(this.datastoreId, this.datastoreFolder, this.vcId, newDisks, this.validateSeedUuids, storageProfileId);
   }

   /**
    * The disk list comparison is order-sensitive and depends on the equals of its elements.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ReplicationPlacement that = (ReplicationPlacement) o;
      return validateSeedUuids == that.validateSeedUuids &&
            Objects.equals(datastoreId, that.datastoreId) &&
            Objects.equals(datastoreFolder, that.datastoreFolder) &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(disks, that.disks) &&
            Objects.equals(storageProfileId, that.storageProfileId);
   }

   @Override
   public int hashCode() {
      return Objects.hash(datastoreId, datastoreFolder, vcId, disks, validateSeedUuids, storageProfileId);
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder("ReplicationPlacement{");
      sb.append("datastoreId='").append(datastoreId).append('\'');
      sb.append(", datastoreFolder='").append(datastoreFolder).append('\'');
      sb.append(", vcId='").append(vcId).append('\'');
      sb.append(", disks=").append(disks);
      sb.append(", validateSeedUuids=").append(validateSeedUuids);
      sb.append(", storageProfileId='").append(storageProfileId).append('\'');
      sb.append('}');
      return sb.toString();
   }
}
