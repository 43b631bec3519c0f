/*
 * Immutable triple of vlanId, moId and name, built by Jackson through the annotated constructor.
 * StretchedNetwork pairs it with a server-side network.
 */
package com.vmware.h4.replicator.api.l2vpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class ClientNetwork {
    /**
     * Boxed, so a network without a VLAN value carries null rather than 0.
     */
    public final Integer vlanId;
    public final String moId;
    public final String name;

    @JsonCreator
    public ClientNetwork(
            @JsonProperty("vlanId") Integer vlanId,
            @JsonProperty("moId") String moId,
            @JsonProperty("name") String name) {
        super();
        this.vlanId = vlanId;
        this.moId = moId;
        this.name = name;
    }

    @Override
    public int hashCode() {
        // The hash order differs from the constructor's but covers the same three fields that
        // equals compares, which is all the contract needs.
        return Objects.hash(moId, name, vlanId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClientNetwork other = (ClientNetwork) obj;
        return Objects.equals(moId, other.moId) && Objects.equals(name, other.name)
                && Objects.equals(vlanId, other.vlanId);
    }

    @Override
    public String toString() {
        return "ClientNetwork {vlanId=" + vlanId + ", moId=" + moId + ", name=" + name + "}";
    }
}
