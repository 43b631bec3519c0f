/*
 * Immutable view of one client session. It holds the session's id and name, its two addresses, the
 * server side as both a ServerSessionId reference and a full ServerSession, the stretched
 * networks, and an UP or DOWN status. Jackson builds it from JSON through the annotated
 * constructor. Equality and hashing cover all nine fields and recurse into the nested value types
 * and the network list.
 */
package com.vmware.h4.replicator.api.l2vpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class ClientSession {
    public final String id;
    public final String name;
    public final String localAddress;
    public final String remoteAddress;
    public final ServerSessionId serverSessionId;
    public final ServerSession serverSession;
    /**
     * Primitive flag, so it is false whenever the JSON omits it. It is set independently of
     * serverSession, which may be null on its own.
     */
    public final boolean serverSessionNotFound;
    public final List<StretchedNetwork> stretchedNetworks;
    public final ClientSessionStatus status;

    @JsonCreator
    public ClientSession(@JsonProperty("id") String id, @JsonProperty("name") String name,
                         @JsonProperty("localAddress") String localAddress, @JsonProperty("remoteAddress") String remoteAddress,
                         @JsonProperty("serverSessionId") ServerSessionId serverSessionId,
                         @JsonProperty("serverSession") ServerSession serverSession,
                         @JsonProperty("serverSessionNotFound") boolean serverSessionNotFound,
                         @JsonProperty("stretchedNetworks") List<StretchedNetwork> stretchedNetworks,
                         @JsonProperty("status") ClientSessionStatus status) {
        super();
        this.id = id;
        this.name = name;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        // Fields are assigned in a different order from the parameters, but each receives its own
        // same-named argument, so this order has no effect.
        this.serverSession = serverSession;
        this.stretchedNetworks = stretchedNetworks;
        this.status = status;
        this.serverSessionId = serverSessionId;
        this.serverSessionNotFound = serverSessionNotFound;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares. ServerSession, ServerSessionId and the
        // StretchedNetwork list contribute through their own hashCode methods.
        return Objects.hash(id, localAddress, name, remoteAddress, serverSession, serverSessionId, serverSessionNotFound,
                status, stretchedNetworks);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClientSession other = (ClientSession) obj;
        // The boolean and the status enum are compared with ==, and the rest use Objects.equals. A
        // null serverSession on both sides counts as a match, and the network lists must hold
        // equal elements in the same order.
        return Objects.equals(id, other.id) && Objects.equals(localAddress, other.localAddress)
                && Objects.equals(name, other.name) && Objects.equals(remoteAddress, other.remoteAddress)
                && Objects.equals(serverSession, other.serverSession)
                && Objects.equals(serverSessionId, other.serverSessionId)
                && (serverSessionNotFound == other.serverSessionNotFound) && status == other.status
                && Objects.equals(stretchedNetworks, other.stretchedNetworks);
    }

    @Override
    public String toString() {
        return "ClientSession {id=" + id + ", name=" + name + ", localAddress=" + localAddress + ", remoteAddress="
                + remoteAddress + ", serverSessionId=" + serverSessionId + ", serverSession=" + serverSession
                + ", serverSessionNotFound=" + serverSessionNotFound + ", stretchedNetworks=" + stretchedNetworks
                + ", status=" + status + "}";
    }
}
