/*
 * Immutable set of recovery options, built by Jackson through the annotated constructor from the
 * JSON properties consolidate, powerOn, failoverPlacement and customVirtualHardware. Equality,
 * hashing and the text form all cover the same four fields, so two settings match only when both
 * flags and both nested objects match.
 */
package com.vmware.h4.replicator.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;

import java.util.Objects;

@Since("4.2")
public class DestinationDmRecoverySettings {

    public final boolean consolidate;

    public final boolean powerOn;

    public final FailoverPlacement failoverPlacement;

    public final CustomVirtualHardware customVirtualHardware;

    /**
     * If a JSON body omits consolidate or powerOn, Jackson by default passes false for the
     * primitive, and omitted objects arrive as null.
     */
    @JsonCreator
    public DestinationDmRecoverySettings(@JsonProperty("consolidate") boolean consolidate,
                                         @JsonProperty("powerOn") boolean powerOn,
                                         @JsonProperty("failoverPlacement") FailoverPlacement failoverPlacement,
                                         @JsonProperty("customVirtualHardware") CustomVirtualHardware customVirtualHardware) {
        this.consolidate = consolidate;
        this.powerOn = powerOn;
        this.failoverPlacement = failoverPlacement;
        this.customVirtualHardware = customVirtualHardware;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance never equals a subclass instance, even with
        // identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        DestinationDmRecoverySettings that = (DestinationDmRecoverySettings) o;
        return consolidate == that.consolidate &&
                powerOn == that.powerOn &&
                Objects.equals(failoverPlacement, that.failoverPlacement) &&
                Objects.equals(customVirtualHardware, that.customVirtualHardware);
    }

    @Override
    public int hashCode() {

        // The booleans are boxed here, so consolidate=true contributes Boolean.hashCode, 1231, to
        // the combined hash.
        return Objects.hash(consolidate, powerOn, failoverPlacement, customVirtualHardware);
    }

    @Override
    public String toString() {
        return "DestinationDmRecoverySettings{" +
                "consolidate=" + consolidate +
                ", powerOn=" + powerOn +
                ", failoverPlacement=" + failoverPlacement +
                ", customVirtualHardware=" + customVirtualHardware +
                '}';
    }
}
