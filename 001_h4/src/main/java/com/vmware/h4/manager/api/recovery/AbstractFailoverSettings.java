/*
 * Holds the settings shared by every kind of recovery request: power state, snapshot handling and
 * custom hardware, all final and set once in the constructor. Subclasses pass these three values
 * up through the constructor and add their own placement fields. Equality, hashing and text output
 * here cover only the three shared values.
 */
package com.vmware.h4.manager.api.recovery;

import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Base class representing the settings for failover and/or planned migration of a VM replication.")
public abstract class AbstractFailoverSettings {

    @ApiModelProperty(value = "Optional parameter to specify whether the existing preceding PITs should be "
            + "exposed as snapshots, whether PITs should be consolidated or nothing should "
            + "happen in the recovered VM. Defaults to 'EXPOSE_PITS'. 'CONSOLIDATE' is not supported.", example = "EXPOSE_PITS")
    public final SnapshotOptions snapshotOptions;

    @ApiModelProperty(hidden = true)
    public final CustomVirtualHardware customVirtualHardware;

    @ApiModelProperty(value = "Whether or not the recovered VM should be powered on.", example = "true")
    public final boolean powerOn;

    public AbstractFailoverSettings(final boolean powerOn, final SnapshotOptions snapshotOptions,
            final CustomVirtualHardware customVirtualHardware) {
        this.powerOn = powerOn;
        // A null choice, as from a request that leaves the option out, becomes EXPOSE_PITS, so
        // snapshotOptions is never null after construction; customVirtualHardware gets no default
        // and may stay null.
        this.snapshotOptions = snapshotOptions == null ? SnapshotOptions.EXPOSE_PITS : snapshotOptions;
        this.customVirtualHardware = customVirtualHardware;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        // Requires the exact same class, not just a subclass, so a FailoverSettings never equals a
        // MigrationSettings even when the shared fields match.
        if (o == null || getClass() != o.getClass()) { return false; }
        final AbstractFailoverSettings that = (AbstractFailoverSettings) o;
        return powerOn == that.powerOn && snapshotOptions == that.snapshotOptions &&
                Objects.equals(customVirtualHardware, that.customVirtualHardware);
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshotOptions, customVirtualHardware, powerOn);
    }

    @Override
    public String toString() {
        return "AbstractFailoverSettings{" +
                "snapshotOptions=" + snapshotOptions +
                ", customVirtualHardware=" + customVirtualHardware +
                ", powerOn=" + powerOn +
                '}';
    }

}
