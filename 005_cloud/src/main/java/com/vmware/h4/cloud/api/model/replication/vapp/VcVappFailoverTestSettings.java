/*
 * Settings for a test failover of a vApp to an on-premises site. They hold a sync flag, a flag for
 * exposing PITs as snapshots, a map from VM replication ID to instance ID and per-VM-replication
 * hardware changes, with powerOn held by AbstractVcFailoverSettings. Null maps become empty ones,
 * and equals and hashCode include the superclass state. The constructor stores sync and
 * instanceMap without checking them against each other.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.AbstractVcFailoverSettings;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@ApiModel(description = "Settings used when performing test failover to an on-premises of a vApp.")
public class VcVappFailoverTestSettings extends AbstractVcFailoverSettings implements VappReplicationFailoverTestSettings {
   /**
    * A primitive, so it is false when the JSON omits it. The annotation text says true is not
    * allowed alongside a populated instanceMap, yet nothing in this class checks that.
    */
   @ApiModelProperty(
       value = "Indicates whether synchronization should be performed before test VM is recovered. Defaults to false. " +
               "Cannot be set to 'true' if the 'instanceMap' parameter is populated.",
       example = "false")
   public final boolean sync;
   /**
    * A primitive, so it is false when absent.
    */
   @ApiModelProperty(
       value = "Indicates whether PITs should be exposed as VM snapshots. ",
       example = "false")
   public final boolean exposePITsAsSnapshots;
   /**
    * Keys are VM replication IDs and values are instance IDs. Never null after construction.
    */
   @ApiModelProperty(
       value = "A 'vm_replication_id' -> 'instance_id' map. Cannot be used together with the 'sync' parameter set to true.",
       example = "{ \"rep1\": \"inst1\", \"rep2\": \"inst2\" }"
   )
   public final Map<String, String> instanceMap;
   /**
    * Keys are VM replication IDs. Never null after construction.
    */
   @ApiModelProperty(
      value = "A 'vm_replication_id' -> 'instance_id' map. Specifies hardware changes to be performed on the recovered VMs.",
      required = false
   )
   public final Map<String, CustomVirtualHardware> customVirtualHardwareMap;

   @JsonCreator
   public VcVappFailoverTestSettings(
           @JsonProperty(value = "powerOn")boolean powerOn,
           @JsonProperty(value = "sync") final boolean sync,
           @JsonProperty(value = "exposePITsAsSnapshots") final boolean exposePITsAsSnapshots,
           @JsonProperty(value = "instanceMap") final Map<String, String> instanceMap,
           @JsonProperty(value = "customVirtualHardwareMap") final Map<String, CustomVirtualHardware> customVirtualHardwareMap
   ) {
      // Only powerOn is passed up; the remaining values belong to this class.
      super(powerOn);
      this.sync = sync;
      this.exposePITsAsSnapshots = exposePITsAsSnapshots;
      // Null becomes an immutable empty map, and a non-null map is wrapped as a read-only view
      // over the caller's map. Emptiness, not null, is therefore the test for whether an instance
      // map was given.
      this.instanceMap = instanceMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(instanceMap);
      this.customVirtualHardwareMap =
         customVirtualHardwareMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(customVirtualHardwareMap);
   }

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
      final VcVappFailoverTestSettings that = ( VcVappFailoverTestSettings ) o;
      // The two flags are compared as primitives and the maps null-safely, after the superclass
      // has already matched powerOn.
      return sync == that.sync &&
              exposePITsAsSnapshots == that.exposePITsAsSnapshots &&
              Objects.equals(instanceMap, that.instanceMap) &&
              Objects.equals(customVirtualHardwareMap, that.customVirtualHardwareMap);
   }

   @Override
   public int hashCode() {
      // The superclass hash is included so that objects equal under equals always hash alike.
      return Objects.hash(super.hashCode(), sync, exposePITsAsSnapshots, instanceMap, customVirtualHardwareMap);
   }

   @Override
   public String toString() {
      // powerOn comes from the superclass and is printed last.
      return "VcVappFailoverTestSettings{" +
          "sync=" + sync +
          ", exposePITsAsSnapshots=" + exposePITsAsSnapshots +
          ", instanceMap=" + instanceMap +
          ", customVirtualHardwareMap=" + customVirtualHardwareMap +
          ", powerOn=" + powerOn +
          '}';
   }
}
