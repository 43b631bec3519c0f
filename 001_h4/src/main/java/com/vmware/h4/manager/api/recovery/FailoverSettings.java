/*
 * Carries the request body for a failover: the shared base settings plus an optional placement and
 * an optional point-in-time id. Jackson builds it through the annotated constructor. Java callers
 * holding Optional values can use the second constructor, which unwraps them and delegates.
 * Equality and hashing are written out field by field over all five values instead of calling the
 * base versions, so the two stay in step only as long as both list the same fields.
 */
package com.vmware.h4.manager.api.recovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Optional;

/**
 * Settings used for failover.
 */
@Api("${failover.settings.example}")
@ApiModel(description = "Represents the settings for failover and/or planned migration of a VM replication.")
public class FailoverSettings extends AbstractFailoverSettings {

    @ApiModelProperty(value = "Optional id of a PIT to recover to. By default the latest instance is used. Cannot be used together with the 'sync' parameter set to true.",
            example = "replica-528d9fb3-6107-f0f5-7610-63978a849ee5")
    public final String instanceId;

    @ApiModelProperty(value = "Optional placement settings of the recovered vm.")
    public final FailoverPlacement failoverPlacement;

    @JsonCreator
    public FailoverSettings(
            @JsonProperty("powerOn") final boolean powerOn,
            @JsonProperty("failoverPlacement") final FailoverPlacement failoverPlacement,
            @JsonProperty("instanceId") final String instanceId,
            @JsonProperty("snapshotOptions") final SnapshotOptions snapshotOptions,
            @JsonProperty("customVirtualHardware") final CustomVirtualHardware customVirtualHardware) {
        super(powerOn, snapshotOptions, customVirtualHardware);
        // A null instanceId is kept as is; the property description treats it as selecting the
        // latest instance.
        this.instanceId = instanceId;
        this.failoverPlacement = failoverPlacement;
    }

    public FailoverSettings(
            final boolean powerOn,
            final Optional<FailoverPlacement> failoverPlacement,
            final String instanceId,
            final Optional<SnapshotOptions> snapshotOptions,
            final Optional<CustomVirtualHardware> customVirtualHardware) {
        // Each Optional argument must itself be non-null because orElse is called on it. An empty
        // placement or hardware becomes null, and an empty snapshot option becomes EXPOSE_PITS,
        // the same value the base constructor would pick for null.
        this(
                powerOn,
                failoverPlacement.orElse(null),
                instanceId,
                snapshotOptions.orElse(SnapshotOptions.EXPOSE_PITS),
                customVirtualHardware.orElse(null));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((snapshotOptions == null) ? 0 : snapshotOptions.hashCode());
        result = prime * result + ((customVirtualHardware == null) ? 0 : customVirtualHardware.hashCode());
        result = prime * result + ((failoverPlacement == null) ? 0 : failoverPlacement.hashCode());
        result = prime * result + ((instanceId == null) ? 0 : instanceId.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so this term
        // matches the usual hashing of a boxed boolean.
        result = prime * result + (powerOn ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        // Exact class match, consistent with the base class, so an instance of any subclass of
        // FailoverSettings is never equal to a plain FailoverSettings.
        if (getClass() != obj.getClass()) { return false; }
        final FailoverSettings other = (FailoverSettings) obj;
        // Enum constants are singletons, so comparing snapshotOptions by reference gives the same
        // answer as equals here.
        if (snapshotOptions != other.snapshotOptions) { return false; }
        if (customVirtualHardware == null) {
            if (other.customVirtualHardware != null) { return false; }
        } else if (!customVirtualHardware.equals(other.customVirtualHardware)) { return false; }
        if (failoverPlacement == null) {
            if (other.failoverPlacement != null) { return false; }
        } else if (!failoverPlacement.equals(other.failoverPlacement)) { return false; }
        if (instanceId == null) {
            if (other.instanceId != null) { return false; }
        } else if (!instanceId.equals(other.instanceId)) { return false; }
        if (powerOn != other.powerOn) { return false; }
        return true;
    }

    @Override
    public String toString() {
        return "FailoverSettings [powerOn=" + powerOn + ", failoverPlacement=" + failoverPlacement + ", instanceId="
                + instanceId + ", snapshotOptions=" + snapshotOptions + ", customVirtualHardware=" + customVirtualHardware + "]";
    }

}
