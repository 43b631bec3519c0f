/*
 * Immutable description of an edge uplink port, built by Jackson from JSON properties of the same
 * names. It holds an id, a name, a VLAN number, an optional MTU, and a subnet and gateway kept as
 * strings. equals and hashCode cover all six fields.
 */
package com.vmware.h4.replicator.api.autoedge;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class EdgeUplinkPort {
    public final String id;
    public final String name;
    /**
     * Because this is a primitive int, a JSON body without vlan yields 0 rather than null under
     * Jackson's default handling of missing creator parameters.
     */
    public final int vlan;
    /**
     * Boxed, unlike vlan, so an absent MTU stays null and can be told apart from a stated value.
     */
    public final Integer mtu;
    public final String subnet;
    public final String gateway;

    @JsonCreator
    public EdgeUplinkPort(@JsonProperty("id") String id,
                          @JsonProperty("name") String name,
                          @JsonProperty("vlan") int vlan,
                          @JsonProperty("mtu") Integer mtu,
                          @JsonProperty("subnet") String subnet,
                          @JsonProperty("gateway") String gateway) {
        this.id = id;
        this.name = name;
        this.vlan = vlan;
        this.mtu = mtu;
        this.subnet = subnet;
        this.gateway = gateway;
    }

    @Override
    public String toString() {
        return "EdgeUplinkPort{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", vlan=" + vlan +
                ", mtu=" + mtu +
                ", subnet='" + subnet + '\'' +
                ", gateway='" + gateway + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdgeUplinkPort that = (EdgeUplinkPort) o;
        // The primitive vlan is compared with ==, while the boxed mtu goes through Objects.equals,
        // so two null MTUs count as equal.
        return vlan == that.vlan &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(mtu, that.mtu) &&
                Objects.equals(subnet, that.subnet) &&
                Objects.equals(gateway, that.gateway);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, vlan, mtu, subnet, gateway);
    }
}
