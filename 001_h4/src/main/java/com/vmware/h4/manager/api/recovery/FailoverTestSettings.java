/*
 * Carries the request body for a test failover, adding to the shared base settings a sync flag, a
 * test placement and an optional point-in-time id. Jackson creates it through the single annotated
 * constructor, which hands the shared values to the base class first. Equality and hashing build
 * on the base versions and then add the three extra fields.
 */
package com.vmware.h4.manager.api.recovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.FailoverTestPlacement;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Api("${failover.settings.example}")
@ApiModel(description = "Represents the settings for test failover of a VM replication.")
public class FailoverTestSettings extends AbstractFailoverSettings {

    @ApiModelProperty(value = "Whether or not to perform sync before failover test. Cannot be set to 'true' if the 'instanceId' parameter is populated.", example = "true")
    public final boolean sync;

    @ApiModelProperty(value = "Optional placement settings of the recovered vm.")
    public final FailoverTestPlacement failoverPlacement;

    @ApiModelProperty(value = "Optional id of a PIT to recover to. By default the latest instance is used. Cannot be used together with the 'sync' parameter set to true.",
            example = "replica-528d9fb3-6107-f0f5-7610-63978a849ee5")
    public final String instanceId;

    @JsonCreator
    public FailoverTestSettings(
            @JsonProperty("powerOn") final boolean powerOn,
            @JsonProperty("sync") final boolean sync,
            @JsonProperty("failoverPlacement") final FailoverTestPlacement failoverPlacement,
            @JsonProperty("instanceId") final String instanceId,
            @JsonProperty("snapshotOptions") final SnapshotOptions snapshotOptions,
            @JsonProperty("customVirtualHardware") final CustomVirtualHardware customVirtualHardware) {
        // The base constructor runs first and replaces a null snapshotOptions with EXPOSE_PITS
        // before the test-specific fields are set.
        super(powerOn, snapshotOptions, customVirtualHardware);
        this.sync = sync;
        this.failoverPlacement = failoverPlacement;
        this.instanceId = instanceId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        // The instanceof check lets the cast below succeed, but super.equals then compares
        // getClass, so in the end only objects of exactly the same class are equal.
        if (!(o instanceof FailoverTestSettings)) { return false; }
        if (!super.equals(o)) { return false; }
        final FailoverTestSettings that = (FailoverTestSettings) o;
        // Example: two objects alike except that one has sync true and the other false pass
        // super.equals yet return false here.
        return sync == that.sync
                && Objects.equals(failoverPlacement, that.failoverPlacement)
                && Objects.equals(instanceId, that.instanceId);
    }

    @Override
    public int hashCode() {
        // It combines the base hash with sync, placement and instance id, matching the fields
        // that equals compares.
        return Objects.hash(super.hashCode(), sync, failoverPlacement, instanceId);
    }

    @Override
    public String toString() {
        // instanceId is printed in single quotes, so a null id appears as 'null'.
        return "FailoverTestSettings{" +
                "sync=" + sync +
                ", instanceId='" + instanceId + '\'' +
                ", failoverPlacement=" + failoverPlacement +
                ", snapshotOptions=" + snapshotOptions +
                ", customVirtualHardware=" + customVirtualHardware +
                ", powerOn=" + powerOn +
                '}';
    }

}
