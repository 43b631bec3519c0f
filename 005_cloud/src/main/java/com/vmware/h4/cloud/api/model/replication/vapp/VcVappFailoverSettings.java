/*
 * Settings for failing a vApp over to an on-premises site. It adds snapshot handling, a map from
 * VM replication ID to instance ID, and per-VM-replication hardware changes to the powerOn flag
 * held by AbstractVcFailoverSettings. The constructor turns null maps into empty ones, and equals
 * and hashCode include the superclass state.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.AbstractVcFailoverSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@ApiModel(description = "Settings used when performing vApp failover to an on-premises.")
public class VcVappFailoverSettings extends AbstractVcFailoverSettings implements VappReplicationFailoverSettings {
   /**
    * May be null when the JSON omits it; it is stored without a default.
    */
   @ApiModelProperty(
         value = "Indicates whether PITs should be consolidated, exposed as snapshots or nothing should happen in the recovered VM.",
         example = "false")
   public final SnapshotOptions snapshotOptions;

   /**
    * Keys are VM replication IDs and values are instance IDs. Never null after construction.
    */
   @ApiModelProperty(
         value = "A 'vm_replication_id' -> 'instance_id' map.",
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
   public VcVappFailoverSettings(
         @JsonProperty(value = "powerOn")boolean powerOn,
         @JsonProperty(value = "snapshotOptions") final SnapshotOptions snapshotOptions,
         @JsonProperty(value = "instanceMap") final Map<String, String> instanceMap,
         @JsonProperty(value = "customVirtualHardwareMap") final Map<String, CustomVirtualHardware> customVirtualHardwareMap
   ) {
      // Only powerOn goes to the superclass; the other three values are kept in this class.
      super(powerOn);
      this.snapshotOptions = snapshotOptions;
      // Null becomes an immutable empty map. A non-null map is wrapped as a read-only view, not
      // copied, so later changes to the caller's map stay visible. Omitting the property and
      // sending an empty object therefore produce equal objects.
      this.instanceMap = instanceMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(instanceMap);
      this.customVirtualHardwareMap =
            customVirtualHardwareMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(customVirtualHardwareMap);
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      if (!super.equals(o)) {
         return false;
      }
      final VcVappFailoverSettings that = ( VcVappFailoverSettings ) o;
      // snapshotOptions is compared with ==, which is enough for an enum value and also matches
      // two nulls.
      return snapshotOptions == that.snapshotOptions &&
            Objects.equals(instanceMap, that.instanceMap) &&
         Objects.equals(customVirtualHardwareMap, that.customVirtualHardwareMap);
   }

   @Override
   public int hashCode() {
      // Folding in the superclass hash keeps hashCode consistent with equals, which also requires
      // super.equals.
      return Objects.hash(super.hashCode(), snapshotOptions, instanceMap, customVirtualHardwareMap);
   }

   @Override
   public String toString() {
      return "VcVappFailoverSettings{" +
            "snapshotOptions=" + snapshotOptions +
            ", instanceMap=" + instanceMap +
            ", customVirtualHardwareMap=" + customVirtualHardwareMap +
            ", powerOn=" + powerOn +
            '}';
   }
}
