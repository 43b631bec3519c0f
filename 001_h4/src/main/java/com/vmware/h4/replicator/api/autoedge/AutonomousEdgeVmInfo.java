/*
 * Immutable description of a virtual machine by id, name and IP address, built by Jackson from
 * JSON properties of the same names. All three fields are plain strings with no validation, so any
 * of them may be null. equals and hashCode compare all three and tolerate nulls through
 * Objects.equals and Objects.hash.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class AutonomousEdgeVmInfo {

    public final String id;
    public final String name;
    public final String ipAddress;

    @JsonCreator
    public AutonomousEdgeVmInfo(@JsonProperty("id") String id,
                                @JsonProperty("name") String name,
                                @JsonProperty("ipAddress") String ipAddress) {
        this.id = id;
        this.name = name;
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        // A null field appears as the text null inside the quotes, for example name='null'.
        return "AutonomousEdgeVmInfo" +
                "{id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutonomousEdgeVmInfo that = (AutonomousEdgeVmInfo) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(ipAddress, that.ipAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, ipAddress);
    }
}
