/*
 * Carries the options for recovering at the destination: the power-on choice, failover placement,
 * instance id, snapshot options, custom virtual hardware and a tracking flag. Jackson builds it
 * through the annotated constructor, which copies each JSON property onto a public final field
 * without checks or defaults of its own. The class overrides neither equals nor hashCode, so two
 * instances are equal only when they are the same object.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.manager.api.recovery.SnapshotOptions;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;

import javax.validation.Valid;

public class DestinationRecoverySettings {

   /**
    * A primitive, so a request that omits powerOn yields false rather than null.
    */
   public final boolean powerOn;
   public final @Valid FailoverPlacement failoverPlacement;
   public final String instanceId;
   public final SnapshotOptions snapshotOptions;
   public final CustomVirtualHardware customVirtualHardware;

   /**
    * Boxed so that an absent value stays null and can be told apart from an explicit false.
    */
   @Since("4.3")
   public final Boolean trackDestination;

   @JsonCreator
   public DestinationRecoverySettings(
         @JsonProperty("powerOn") boolean powerOn,
         @JsonProperty("failoverPlacement") FailoverPlacement failoverPlacement,
         @JsonProperty("instanceId") String instanceId,
         @JsonProperty("snapshotOptions") SnapshotOptions snapshotOptions,
         @JsonProperty("customVirtualHardware") CustomVirtualHardware customVirtualHardware,
         @JsonProperty("trackDestination") Boolean trackDestination) {

      this.powerOn = powerOn;
      this.failoverPlacement = failoverPlacement;
      this.instanceId = instanceId;
      this.snapshotOptions = snapshotOptions;
      this.customVirtualHardware = customVirtualHardware;
      this.trackDestination = trackDestination;
   }

   @Override
   public String toString() {
      return "DestinationRecoverySettings{"
            + "powerOn=" + powerOn +
            ", failoverPlacement=" + failoverPlacement +
            ", instanceId='" + instanceId + '\'' +
            ", snapshotOptions=" + snapshotOptions +
            ", customVirtualHardware=" + customVirtualHardware +
            ", trackDestination=" + trackDestination +
            '}';
   }

}
