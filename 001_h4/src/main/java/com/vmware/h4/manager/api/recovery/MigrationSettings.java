/*
 * Carries the request body for a planned migration: the shared base settings plus an optional
 * placement, with no point-in-time id. toFailoverSettings copies its values into a
 * FailoverSettings whose instanceId is null.
 */
package com.vmware.h4.manager.api.recovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * This class contains all the settings used for migration of a replication.
 */
@Api("${migrate.settings.example}")
@ApiModel(description = "Represents the settings for planned migration of a VM replication.")
public class MigrationSettings extends AbstractFailoverSettings {

    @ApiModelProperty(value = "Optional placement settings of the recovered vm.")
    public final FailoverPlacement failoverPlacement;

    @JsonCreator
    public MigrationSettings(
            @JsonProperty("powerOn") final boolean powerOn,
            @JsonProperty("failoverPlacement") final FailoverPlacement failoverPlacement,
            @JsonProperty("snapshotOptions") final SnapshotOptions snapshotOptions,
            @JsonProperty("customVirtualHardware") final CustomVirtualHardware customVirtualHardware) {
        super(powerOn, snapshotOptions, customVirtualHardware);
        this.failoverPlacement = failoverPlacement;
    }

    /**
     * Convert the given migrate settings to failover settings.
     *
     * @return Failover settings.
     */
    public FailoverSettings toFailoverSettings() {
        // The five-argument call resolves to the Jackson constructor because the placement is
        // passed as a plain FailoverPlacement, not an Optional. snapshotOptions is already
        // non-null, so the result keeps the same choice.
        return new FailoverSettings(powerOn, failoverPlacement, null, snapshotOptions, customVirtualHardware);
    }

    @Override
    public boolean equals(final Object o) {
        // super.equals returns false for null or for any object of a different class, so the cast
        // below only runs on a MigrationSettings.
        if (!super.equals(o)) { return false; }
        return Objects.equals(failoverPlacement, ((MigrationSettings) o).failoverPlacement);
    }

    @Override
    public int hashCode() {
        // Hashes the base hash together with the placement, the one field equals adds, so equal
        // objects get equal codes.
        return Objects.hash(super.hashCode(), failoverPlacement);
    }

    @Override
    public String toString() {
         return "MigrationSettings{" +
                "failoverPlacement=" + failoverPlacement +
                ", snapshotOptions=" + snapshotOptions +
                ", customVirtualHardware=" + customVirtualHardware +
                ", powerOn=" + powerOn +
                '}';
    }

}
