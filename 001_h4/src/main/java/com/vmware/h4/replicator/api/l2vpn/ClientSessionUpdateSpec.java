/*
 * Immutable input for updating a client session. It carries the same five fields as
 * ClientSessionCreateSpec and is deserialized by Jackson through the annotated constructor in the
 * same way. Equality and hashing cover all five fields, and the string form wraps them in square
 * brackets.
 */
package com.vmware.h4.replicator.api.l2vpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class ClientSessionUpdateSpec {
    public final String name;
    public final String localAddress;
    public final String remoteAddress;
    public final ServerSessionId serverSessionId;
    /**
     * Kept as passed, not copied, so equality and hash follow the list's current contents.
     */
    public final List<StretchedNetwork> stretchedNetworks;

    @JsonCreator
    public ClientSessionUpdateSpec(
            @JsonProperty("name") String name,
            @JsonProperty("localAddress") String localAddress,
            @JsonProperty("remoteAddress") String remoteAddress,
            @JsonProperty("serverSessionId") ServerSessionId serverSessionId,
            @JsonProperty("stretchedNetworks") List<StretchedNetwork> stretchedNetworks) {
        super();
        this.name = name;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.serverSessionId = serverSessionId;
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
        ClientSessionUpdateSpec other = (ClientSessionUpdateSpec) obj;
        // Compares the same fields as ClientSessionCreateSpec. Because of the getClass() check
        // above, an update spec never equals a create spec even when every value matches.
        return Objects.equals(localAddress, other.localAddress) && Objects.equals(name, other.name)
                && Objects.equals(remoteAddress, other.remoteAddress)
                && Objects.equals(serverSessionId, other.serverSessionId)
                && Objects.equals(stretchedNetworks, other.stretchedNetworks);
    }

    @Override
    public String toString() {
        return "ClientSessionUpdateSpec [name=" + name + ", localAddress=" + localAddress + ", remoteAddress="
                + remoteAddress + ", serverSessionId=" + serverSessionId + ", stretchedNetworks=" + stretchedNetworks
                + "]";
    }
}
