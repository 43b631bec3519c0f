/*
 * Immutable input for creating a client session: a name, two addresses, the ServerSessionId to
 * pair with, and the networks to stretch. Jackson fills it from JSON through the annotated
 * constructor. Unlike ClientSession, it carries no id, status or full ServerSession. Equality and
 * hashing cover all five fields.
 */
package com.vmware.h4.replicator.api.l2vpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class ClientSessionCreateSpec {
    public final String name;
    public final String localAddress;
    public final String remoteAddress;
    /**
     * Only a reference to the server side is held here, as a pair of edge gateway id and session
     * id.
     */
    public final ServerSessionId serverSessionId;
    public final List<StretchedNetwork> stretchedNetworks;

    @JsonCreator
    public ClientSessionCreateSpec(@JsonProperty("name") String name, @JsonProperty("localAddress") String localAddress,
            @JsonProperty("remoteAddress") String remoteAddress,
            @JsonProperty("serverSessionId") ServerSessionId serverSessionId,
            @JsonProperty("stretchedNetworks") List<StretchedNetwork> stretchedNetworks) {
        super();
        this.name = name;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.serverSessionId = serverSessionId;
        // The list is kept as passed, so later changes the caller makes to it show up in this
        // spec's equality and hash.
        this.stretchedNetworks = stretchedNetworks;
    }

    @Override
    public int hashCode() {
        return Objects.hash(localAddress, name, remoteAddress, serverSessionId, stretchedNetworks);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClientSessionCreateSpec other = (ClientSessionCreateSpec) obj;
        // List equality depends on order, so the same two networks listed in swapped order make
        // two specs unequal.
        return Objects.equals(localAddress, other.localAddress) && Objects.equals(name, other.name)
                && Objects.equals(remoteAddress, other.remoteAddress)
                && Objects.equals(serverSessionId, other.serverSessionId)
                && Objects.equals(stretchedNetworks, other.stretchedNetworks);
    }

    @Override
    public String toString() {
        return "ClientSessionCreateSpec {name=" + name + ", localAddress=" + localAddress + ", remoteAddress="
                + remoteAddress + ", serverSessionId=" + serverSessionId
                + ", stretchedNetworks=" + stretchedNetworks + "}";
    }
}
