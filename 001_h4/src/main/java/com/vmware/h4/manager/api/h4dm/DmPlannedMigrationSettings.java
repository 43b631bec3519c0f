/*
 * Holds the options for a planned migration as a value object that is built once through its
 * Jackson creator and kept in public final fields: two flags plus a placement object and a virtual
 * hardware object. equals and hashCode use the same four fields, so two settings built from
 * identical JSON compare equal and hash alike. toString prints the fields in declaration order.
 */
package com.vmware.h4.manager.api.h4dm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.replicator.api.replication.destination.CustomVirtualHardware;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;

import java.util.Objects;

@Since("4.2")
public class DmPlannedMigrationSettings {
    /**
     * Because this is a primitive, a JSON body without "consolidate" gives false under Jackson's
     * default handling of missing creator properties. The same holds for powerOn.
     */
    public final boolean consolidate;
    public final boolean powerOn;
    /**
     * May be null. equals and hashCode go through Objects, so a null placement is compared rather
     * than dereferenced.
     */
    public final FailoverPlacement failoverPlacement;
    public final CustomVirtualHardware customVirtualHardware;

    @JsonCreator  //Annotation for FasterXML.  Constructor for JSON parsing.
    public DmPlannedMigrationSettings(@JsonProperty("consolidate") boolean consolidate,
                                      @JsonProperty("powerOn") boolean powerOn,
                                      @JsonProperty("failoverPlacement") FailoverPlacement failoverPlacement,
                                      @JsonProperty("customVirtualHardware") CustomVirtualHardware customVirtualHardware) {
        this.consolidate = consolidate;
        this.powerOn = powerOn;
        this.failoverPlacement = failoverPlacement;
        this.customVirtualHardware = customVirtualHardware;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DmPlannedMigrationSettings that = (DmPlannedMigrationSettings) o;
        // The primitive flags are compared with == first. The two object fields then use
        // Objects.equals, which treats two nulls as equal.
        return consolidate == that.consolidate &&
                powerOn == that.powerOn &&
                Objects.equals(failoverPlacement, that.failoverPlacement) &&
                Objects.equals(customVirtualHardware, that.customVirtualHardware);
    }

    @Override
    public int hashCode() {
        return Objects.hash(consolidate, powerOn, failoverPlacement, customVirtualHardware);
    }

    @Override
    public String toString() {
        return "DmPlannedMigrationSettings{" +
                "consolidate=" + consolidate +
                ", powerOn=" + powerOn +
                ", failoverPlacement=" + failoverPlacement +
                ", customVirtualHardware=" + customVirtualHardware +
                "}";
    }
}
