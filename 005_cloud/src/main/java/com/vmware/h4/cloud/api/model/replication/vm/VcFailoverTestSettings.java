/*
 * Immutable request body for a test failover to a vCenter destination. Besides the inherited
 * powerOn, it carries an optional point-in-time id, a pre-test sync flag, a flag for exposing
 * earlier PITs as snapshots, and hidden custom hardware. Jackson builds it through the annotated
 * constructor. equals and hashCode layer sync, exposePITsAsSnapshots and instanceId over the
 * superclass result.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverTestSettings;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Settings used when performing test failover to an on-premises of a VM.")
public class VcFailoverTestSettings extends AbstractVcFailoverSettings implements VmReplicationFailoverTestSettings {

   @ApiModelProperty(value = "Optional id of a PIT to recover to. By default the latest instance is used.",
                   example = "77f1d143-2aaa-4505-ab47-ebb62c1e3e15")
   public final String instanceId;

   @ApiModelProperty(value = "Whether automatic synchronization should be performed before the failover test. "
                   + "Cannot be set to 'true' if the 'instanceId' parameter is populated.",
                   example = "true")
   public final boolean sync;

   @ApiModelProperty(
                   value = "Optional parameter to specify whether the existing preceding PITs should be exposed as "
                                   + "snapshots.",
                   example = "true")
   public final boolean exposePITsAsSnapshots;

   @ApiModelProperty(hidden = true)
   public final CustomVirtualHardware customVirtualHardware;

   @JsonCreator
   public VcFailoverTestSettings(@JsonProperty("powerOn") boolean powerOn,
                   @JsonProperty("exposePITsAsSnapshots") boolean exposePITsAsSnapshots,
                   @JsonProperty("customVirtualHardware") CustomVirtualHardware customVirtualHardware,
                   @JsonProperty("instanceId") String instanceId,
                   @JsonProperty("sync") boolean sync) {
      super(powerOn);
      this.instanceId = instanceId;
      this.sync = sync;
      this.exposePITsAsSnapshots = exposePITsAsSnapshots;
      this.customVirtualHardware = customVirtualHardware;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      VcFailoverTestSettings that = (VcFailoverTestSettings) o;
      // Primitives are compared with ==. instanceId goes through Objects.equals, so two null ids
      // count as equal. For example, two objects with sync=true, exposePITsAsSnapshots=false and
      // null ids are equal if the superclass agrees.
      return sync == that.sync && exposePITsAsSnapshots == that.exposePITsAsSnapshots
                      && Objects.equals(instanceId, that.instanceId);
   }

   @Override
   public int hashCode() {
      // Uses the same three fields as equals, plus the superclass hash, so the equals/hashCode
      // contract holds.
      return Objects.hash(super.hashCode(), instanceId, sync, exposePITsAsSnapshots);
   }

   @Override
   public String toString() {
      // Quotes instanceId but no other value, so a null id prints as 'null'.
      return "VcFailoverTestSettings{" +
                      "instanceId='" + instanceId + '\'' +
                      ", sync=" + sync +
                      ", exposePITsAsSnapshots=" + exposePITsAsSnapshots +
                      ", customVirtualHardware=" + customVirtualHardware +
                      ", powerOn=" + powerOn +
                      '}';
   }
}
