/*
 * Carries the options for a planned migration of a vApp to an on-premises vCenter: the inherited
 * power-on flag, how point-in-time instances are handled, and per-VM hardware changes. Jackson
 * builds it through the annotated constructor, and Swagger documents it. After construction every
 * field is final and the hardware map is never null, so equality, hashing and printing can read
 * the fields without checks.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.AbstractVcFailoverSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@ApiModel(description = "Settings used when performing migration to an on-premises of a vApp.")
public class VcVappPlannedMigrationSettings extends AbstractVcFailoverSettings implements VappReplicationPlannedMigrationSettings {

   /**
    * May be null when the JSON omits it, because the constructor stores it unchanged.
    */
   @ApiModelProperty(
      value = "Indicates whether PITs should be consolidated, exposed as snapshots or nothing should happen in the recovered VM.",
      example = "false")
   public final SnapshotOptions snapshotOptions;

   /**
    * Keyed by string, with one CustomVirtualHardware value per key.
    */
   @ApiModelProperty(
      value = "A 'vm_replication_id' -> 'instance_id' map. Specifies hardware changes to be performed on the recovered VMs.",
      required = false)
   public final Map<String, CustomVirtualHardware> customVirtualHardwareMap;

   @JsonCreator
   public VcVappPlannedMigrationSettings(
      @JsonProperty("powerOn") boolean powerOn,
      @JsonProperty("snapshotOptions") SnapshotOptions snapshotOptions,
      @JsonProperty("customVirtualHardwareMap") Map<String, CustomVirtualHardware> customVirtualHardwareMap)
   {
      // powerOn is stored in the base class, which also compares it in equals and hashCode.
      super(powerOn);
      this.snapshotOptions = snapshotOptions;

      // A missing map becomes an empty immutable map. A given map is wrapped in an unmodifiable
      // view rather than copied, so later changes by the caller still show through.
      this.customVirtualHardwareMap = (customVirtualHardwareMap == null) ?
         Collections.emptyMap() : Collections.unmodifiableMap(customVirtualHardwareMap);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // The base check compares powerOn; the class has already been matched above.
      if (!super.equals(o)) {
         return false;
      }
      VcVappPlannedMigrationSettings that = (VcVappPlannedMigrationSettings) o;
      // snapshotOptions is compared with ==, so the two values must be the same instance.
      return snapshotOptions == that.snapshotOptions &&
         Objects.equals(customVirtualHardwareMap, that.customVirtualHardwareMap);
   }

   @Override
   public int hashCode() {
      // The base hash is folded in so that objects equal under equals also hash alike.
      return Objects.hash(super.hashCode(), snapshotOptions, customVirtualHardwareMap);
   }

   @Override
   public String toString() {
      return "VcVappPlannedMigrationSettings{" +
         "snapshotOptions=" + snapshotOptions +
         ", customVirtualHardwareMap=" + customVirtualHardwareMap +
         ", powerOn=" + powerOn +
         '}';
   }
}
