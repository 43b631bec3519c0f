package com.vmware.h4.replicator.api.l2vpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * The cloud side of a stretched network: the L2 VPN tunnel id and the org VDC network it leads to.
 * Integer, so an absent "tunnelId" binds to null.
 */
@Since("4.2")
public class ServerNetwork {
    public final Integer tunnelId;
    public final String id;
    public final String name;

    @JsonCreator
    public ServerNetwork(
            @JsonProperty("tunnelId") Integer tunnelId,
            @JsonProperty("id") String id,
            @JsonProperty("name") String name) {
        this.tunnelId = tunnelId;
        this.id = id;
        this.name = name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, tunnelId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ServerNetwork other = (ServerNetwork) obj;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(tunnelId, other.tunnelId);
    }

    @Override
    public String toString() {
        return "ServerNetwork {tunnelId=" + tunnelId + ", id=" + id + ", name=" + name + "}";
    }
}
