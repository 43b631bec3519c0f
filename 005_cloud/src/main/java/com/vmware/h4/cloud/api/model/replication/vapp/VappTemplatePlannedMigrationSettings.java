/*
 * Request body for planned migration of a vApp template, naming the destination catalog plus
 * optional vApp network settings, per-VM network settings and a security tag copy flag. The
 * constructor stores each value exactly as given, with no null normalization, and equals, hashCode
 * and toString cover all four fields.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.Objects;

@Since(value = "4.3")
@ApiModel(description = "Settings used when performing planned migration of a vApp template.")
public class VappTemplatePlannedMigrationSettings implements VappReplicationPlannedMigrationSettings {
   @ApiModelProperty("Destination catalog ID to which the template will be migrated")
   public final String catalogId;

   /**
    * May be null when the request leaves it out; nothing here substitutes a default.
    */
   @Since(value = "4.4")
   @ApiModelProperty("Indicates the vApp network settings")
   public final VAppNetworkSettings vAppNetworkSettings;

   /**
    * Keys are VM IDs. Unlike the vApp planned migration settings, a null map stays null here.
    */
   @Since(value = "4.4")
   @ApiModelProperty("Network settings for each VM organized as map by VM ID")
   public final Map<String, VmNetworkSettings> vmNetworkSettings;

   /**
    * Boxed so that an absent value stays null and is distinguishable from an explicit false.
    */
   @Since(value = "4.7")
   @ApiModelProperty("Indicates whether the source vm's security tags should be copied to the recovered vm.")
   public final Boolean copySecurityTags;

   public VappTemplatePlannedMigrationSettings(
         @JsonProperty(value = "catalogId") final String catalogId,
         @JsonProperty(value = "vAppNetworkSettings") final VAppNetworkSettings vAppNetworkSettings,
         @JsonProperty(value = "vmNetworkSettings") final Map<String, VmNetworkSettings> vmNetworkSettings,
         @JsonProperty(value = "copySecurityTags") final Boolean copySecurityTags
         ) {
      this.catalogId = catalogId;
      this.vAppNetworkSettings = vAppNetworkSettings;
      // The map is kept by reference, so later changes by the caller show through, and null and
      // empty are treated as different values by equals.
      this.vmNetworkSettings = vmNetworkSettings;
      this.copySecurityTags = copySecurityTags;
   }

   @Override
   public String toString() {
      return "VappTemplatePlannedMigrationSettings{" +
            "catalogId='" + catalogId + '\'' +
            ", vAppNetworkSettings=" + vAppNetworkSettings +
            ", vmNetworkSettings=" + vmNetworkSettings +
            ", copySecurityTags=" + copySecurityTags +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      final VappTemplatePlannedMigrationSettings that = ( VappTemplatePlannedMigrationSettings ) o;
      // Every field is compared null-safely, so two instances that both leave a field null still
      // match on it.
      return Objects.equals(catalogId, that.catalogId)
            && Objects.equals(vAppNetworkSettings, that.vAppNetworkSettings)
            && Objects.equals(vmNetworkSettings, that.vmNetworkSettings)
            && Objects.equals(copySecurityTags, that.copySecurityTags);
   }

   @Override
   public int hashCode() {
      return Objects.hash(catalogId, vAppNetworkSettings, vmNetworkSettings, copySecurityTags);
   }
}
