/*
 * Immutable request body for planned migration of a vApp, built by Jackson through the annotated
 * constructor. It adds a consolidate flag, per-VM network settings and an optional storage profile
 * ID to the power, vApp network, placement, sizing and security tag settings that the constructor
 * forwards to AbstractFailoverSettings. Both equals and hashCode combine the superclass result
 * with these three fields, so two instances match only when the inherited settings match too.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.AbstractFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@ApiModel(description = "Settings used when performing planned migration on a vApp level.")
public class VappPlannedMigrationSettings extends AbstractFailoverSettings implements VappReplicationPlannedMigrationSettings {

   /**
    * Being a primitive, this is false when the JSON omits it, as Jackson supplies the default for
    * absent primitive creator parameters.
    */
   @ApiModelProperty(value = "Indicates whether PITs should be consolidated or nothing should happen in the recovered VM. " +
         "Defaults to false.", example = "false")
   public final boolean consolidate;

   /**
    * Keys are VM IDs. After construction this is never null and cannot be modified through this
    * object.
    */
   @ApiModelProperty("Network settings for each VM organized as map by VM ID")
   public final Map<String, VmNetworkSettings> vmNetworkSettings;

   /**
    * Null means no storage profile is applied after registration; the value is kept as given,
    * without any check.
    */
   @ApiModelProperty(
         value =
               "When set, the given storage profile will be applied after the VM has been registered in VMware Cloud Director. " +
               "Requirements are: vMotion, all ESXi hosts with access to the datastores which comprise the storage profile " +
               "that was used to configure the replication need to have access to the datastores which comprise the new " +
               "storage profile, all ESXi hosts with access to the datastores which comprise the new storage profile need " +
               "to have access to the datastores which comprise the storage profile that was used to configure the replication.",
         example = "8f5c7c85-dc5a-4e36-bf01-376df43af4b0")
   @Since("4.7")
   public final String storageProfileId;

   /**
    * The JSON parameter order differs from the superclass argument order used below. When
    * parameters are added or reordered, the super call must still pass each value to the matching
    * slot. copySecurityTags is boxed, so it can be null when the property is absent.
    */
   @JsonCreator
   public VappPlannedMigrationSettings(
         @JsonProperty("powerOn") final boolean powerOn,
         @JsonProperty("consolidate") final boolean consolidate,
         @JsonProperty("placementPolicy") final String placementPolicy,
         @JsonProperty("sizingPolicy") final String sizingPolicy,
         @JsonProperty("copySecurityTags") final Boolean copySecurityTags,
         @JsonProperty("vAppNetworkSettings") final VAppNetworkSettings vAppNetworkSettings,
         @JsonProperty("vmNetworkSettings") final Map<String, VmNetworkSettings> vmNetworkSettings,
         @JsonProperty("storageProfileId") final String storageProfileId) {
      super(powerOn, vAppNetworkSettings, placementPolicy, sizingPolicy, copySecurityTags);
      this.consolidate = consolidate;
      // A null map becomes an empty read-only map, so a request that omits the property equals one
      // that sends an empty object. A non-null map is wrapped as a read-only view rather than
      // copied, so later changes to the caller's map still show through it.
      this.vmNetworkSettings = Collections.unmodifiableMap(vmNetworkSettings != null ? vmNetworkSettings : Collections.emptyMap());
      this.storageProfileId = storageProfileId;
   }

   @Override
   public String toString() {
      // The inherited fields are printed alongside this class's own, so the log line shows the
      // whole request.
      return "VappPlannedMigrationSettings{" +
            "consolidate=" + consolidate +
            ", vmNetworkSettings=" + vmNetworkSettings +
            ", powerOn=" + powerOn +
            ", vAppNetworkSettings=" + vAppNetworkSettings +
            ", placementPolicy='" + placementPolicy + '\'' +
            ", sizingPolicy='" + sizingPolicy + '\'' +
            ", copySecurityTags='" + copySecurityTags + '\'' +
            ", storageProfileId='" + storageProfileId + '\'' +
            '}';
   }

   /**
    * Only the exact same class matches, and the inherited fields must match through super.equals
    * before consolidate, vmNetworkSettings and storageProfileId are compared.
    */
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
      VappPlannedMigrationSettings that = (VappPlannedMigrationSettings) o;
      return consolidate == that.consolidate &&
            Objects.equals(vmNetworkSettings, that.vmNetworkSettings) &&
            Objects.equals(storageProfileId, that.storageProfileId);
   }

   @Override
   public int hashCode() {
      // The superclass hash is folded in so that objects equal under the equals above, which also
      // requires super.equals, always hash alike.
      return Objects.hash(super.hashCode(), consolidate, vmNetworkSettings, storageProfileId);
   }
}
