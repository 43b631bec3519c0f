/*
 * Immutable request body for a planned migration to a vCenter destination. Unlike failover, it has
 * no point-in-time id, so it always targets whatever the receiving side picks. Jackson builds it
 * from powerOn, snapshotOptions and the hidden customVirtualHardware. The superclass holds
 * powerOn, and value equality covers the two local fields on top of the inherited state.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.VmReplicationPlannedMigrationSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Settings used when performing planned migration to an on-premises of a VM.")
public class VcPlannedMigrationSettings extends AbstractVcFailoverSettings
                implements VmReplicationPlannedMigrationSettings {

   @ApiModelProperty(value = "Optional parameter to specify whether the existing preceding PITs should be exposed as "
                   + "snapshots, whether PITs should be consolidated or nothing should happen "
                   + "in the recovered VM.Can be [DO_NOTHING, EXPOSE_PITS, CONSOLIDATE]. Defaults to EXPOSE_PITS",
                   example = "CONSOLIDATE")
   public final SnapshotOptions snapshotOptions;

   @ApiModelProperty(hidden = true)
   public final CustomVirtualHardware customVirtualHardware;

   /**
    * Only powerOn reaches the superclass. The two remaining arguments are stored without checks,
    * so either may be null.
    */
   @JsonCreator
   public VcPlannedMigrationSettings(@JsonProperty("powerOn") boolean powerOn,
                   @JsonProperty("snapshotOptions") SnapshotOptions snapshotOptions,
                   @JsonProperty("customVirtualHardware") CustomVirtualHardware customVirtualHardware) {
      super(powerOn);
      this.snapshotOptions = snapshotOptions;
      this.customVirtualHardware = customVirtualHardware;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      VcPlannedMigrationSettings that = (VcPlannedMigrationSettings) o;
      // snapshotOptions is compared by reference, and customVirtualHardware with the null-tolerant
      // Objects.equals.
      return snapshotOptions == that.snapshotOptions
                      && Objects.equals(customVirtualHardware, that.customVirtualHardware);
   }

   @Override
   public int hashCode() {
      // Built from the same fields equals uses, so two equal migrations always share a hash code.
      return Objects.hash(super.hashCode(), snapshotOptions, customVirtualHardware);
   }

   @Override
   public String toString() {
      return "VcPlannedMigrationSettings{" + "snapshotOptions=" + snapshotOptions + ", customVirtualHardware="
                      + customVirtualHardware + ", powerOn=" + powerOn + '}';
   }
}
