/*
 * Holds guest customization settings for the VMs of a vApp replication, keyed by VM ID. The
 * constructor copies the given map, and sanitize builds a new instance whose values are each
 * replaced by that VM setting's own sanitize() result, leaving the receiver unchanged. Equality,
 * hashing and the string form depend only on this map.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@ApiModel(description = "Represents guest customization settings for a vApp replication.")
public class VappReplicationGuestCustomizationSettings {
   @ApiModelProperty("Guest customization settings for each VM organized as map by VM ID")
   public final Map<String, VmReplicationGuestCustomizationSettings> vmGuestCustomizationSettings;

   @JsonCreator
   public VappReplicationGuestCustomizationSettings(
         @JsonProperty("vmGuestCustomizationSettings") final Map<String, VmReplicationGuestCustomizationSettings> vmGuestCustomizationSettings) {
      // The copy isolates this object from later changes to the caller's map. A null argument
      // makes the HashMap copy constructor throw NullPointerException, so the property must be
      // present.
      this.vmGuestCustomizationSettings = new HashMap<>(vmGuestCustomizationSettings);
   }

   /**
    * Keys come from an existing map, so toMap cannot meet a duplicate key. A null value in the
    * map, or a sanitize() call that returns null, makes this throw NullPointerException, since
    * Collectors.toMap rejects null values. The collected map is copied once more by the
    * constructor.
    */
   public VappReplicationGuestCustomizationSettings sanitize() {
      return new VappReplicationGuestCustomizationSettings(
            vmGuestCustomizationSettings
                  .entrySet()
                  .stream()
                  .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().sanitize()))
      );
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      final VappReplicationGuestCustomizationSettings that = ( VappReplicationGuestCustomizationSettings ) o;
      return Objects.equals(vmGuestCustomizationSettings, that.vmGuestCustomizationSettings);
   }

   @Override
   public int hashCode() {
      return Objects.hash(vmGuestCustomizationSettings);
   }

   @Override
   public String toString() {
      return "VappReplicationGuestCustomizationSettings{" +
            "vmGuestCustomizationSettings=" + vmGuestCustomizationSettings +
            '}';
   }
}
