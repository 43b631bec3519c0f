/*
 * Immutable request body for failing a VM over to a vCenter destination. Jackson builds it through
 * the annotated constructor: powerOn goes to the superclass, and the other three values are stored
 * in public final fields. Swagger annotations describe the fields, and customVirtualHardware is
 * hidden from the generated model. Equality and hashing combine the superclass result with the
 * three fields declared here.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverSettings;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Settings used when performing failover to an on-premises of a VM.")
public class VcFailoverSettings extends AbstractVcFailoverSettings implements VmReplicationFailoverSettings {

   @ApiModelProperty(value = "Optional id of a PIT to recover to. By default the latest instance is used.",
                   example = "77f1d143-2aaa-4505-ab47-ebb62c1e3e15")
   public final String instanceId;

   @ApiModelProperty(
                   value = "Optional parameter to specify whether the existing preceding PITs should be exposed as "
                                   + "snapshots, whether PITs should be consolidated or nothing should happen "
                                   + "in the recovered VM. Defaults to EXPOSE_PITS.",
                   example = "CONSOLIDATE")
   public final SnapshotOptions snapshotOptions;

   @ApiModelProperty(hidden = true)
   public final CustomVirtualHardware customVirtualHardware;

   @JsonCreator
   public VcFailoverSettings(@JsonProperty("powerOn") boolean powerOn,
                   @JsonProperty("snapshotOptions") SnapshotOptions snapshotOptions,
                   @JsonProperty("customVirtualHardware") CustomVirtualHardware customVirtualHardware,
                   @JsonProperty("instanceId") String instanceId) {
      super(powerOn);
      this.instanceId = instanceId;
      this.snapshotOptions = snapshotOptions;
      this.customVirtualHardware = customVirtualHardware;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Compares the inherited state first, so a powerOn mismatch returns false before the local
      // fields are read.
      if (!super.equals(o)) return false;
      VcFailoverSettings that = (VcFailoverSettings) o;
      // snapshotOptions is compared by reference, which also counts two nulls as equal. instanceId
      // and customVirtualHardware use Objects.equals, so null on both sides also matches.
      return Objects.equals(instanceId, that.instanceId) && snapshotOptions == that.snapshotOptions
                      && Objects.equals(customVirtualHardware, that.customVirtualHardware);
   }

   @Override
   public int hashCode() {
      // Hashes the same three fields that equals compares, on top of the superclass hash, so equal
      // objects produce equal hash codes.
      return Objects.hash(super.hashCode(), instanceId, snapshotOptions, customVirtualHardware);
   }

   @Override
   public String toString() {
      return "VcFailoverSettings{" + "instanceId='" + instanceId + '\'' + ", snapshotOptions=" + snapshotOptions
                      + ", customVirtualHardware=" + customVirtualHardware + ", powerOn=" + powerOn + '}';
   }
}
