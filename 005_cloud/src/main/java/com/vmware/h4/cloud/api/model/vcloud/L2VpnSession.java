/*
 * Immutable Jackson-bound L2 VPN session holding its endpoints, tunnel interface, stretched
 * networks, mode, status, owning edge gateway and two secret values. sanitize returns a copy with
 * both secrets set to null. equals and hashCode still compare all twelve fields, secrets included.
 * As a result, a session and its sanitized copy are unequal whenever either secret is non-null.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class L2VpnSession {
    /**
     * These values equal the JSON property names that the constructor uses for id and name.
     */
    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";

    public final String id;
    public final String name;
    public final String description;
    public final String localEndpointIP;
    public final String remoteEndpointIP;
    public final String tunnelInterface;
    /**
     * preSharedKey and peerCode are the two fields sanitize clears. toString leaves out
     * preSharedKey and masks peerCode.
     */
    public final String preSharedKey;
    public final List<L2VpnStretchedNetwork> stretchedNetworks;
    public final L2VpnSessionMode sessionMode;
    public final String peerCode;
    public final L2VpnSessionStatus status;
    public final L2VpnSessionEdgeGateway edgeGateway;

    @JsonCreator
    public L2VpnSession(@JsonProperty("id") String id,
                        @JsonProperty("name") String name,
                        @JsonProperty("description") String description,
                        @JsonProperty("localEndpointIP") String localEndpointIP,
                        @JsonProperty("remoteEndpointIP") String remoteEndpointIP,
                        @JsonProperty("tunnelInterface") String tunnelInterface,
                        @JsonProperty("preSharedKey") String preSharedKey,
                        @JsonProperty("stretchedNetworks") List<L2VpnStretchedNetwork> stretchedNetworks,
                        @JsonProperty("sessionMode") L2VpnSessionMode sessionMode,
                        @JsonProperty("peerCode") String peerCode,
                        @JsonProperty("status") L2VpnSessionStatus status,
                        @JsonProperty("edgeGateway") L2VpnSessionEdgeGateway edgeGateway) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.localEndpointIP = localEndpointIP;
        this.remoteEndpointIP = remoteEndpointIP;
        this.tunnelInterface = tunnelInterface;
        this.preSharedKey = preSharedKey;
        this.stretchedNetworks = stretchedNetworks;
        this.sessionMode = sessionMode;
        this.peerCode = peerCode;
        this.status = status;
        this.edgeGateway = edgeGateway;
    }

    /**
     * Creates a new session with null in the preSharedKey and peerCode positions and every other
     * field passed through. The stretchedNetworks list and the edgeGateway object are passed as
     * the same references. This instance is left unchanged.
     */
    public L2VpnSession sanitize() {
        return new L2VpnSession(this.id, this.name, this.description, this.localEndpointIP,
                this.remoteEndpointIP, this.tunnelInterface, null, this.stretchedNetworks,
                this.sessionMode, null, this.status, this.edgeGateway);
    }

    @Override
    public int hashCode() {
        // The argument order affects the hash value but not correctness; what matters is that the
        // same twelve fields appear here as in equals.
        return Objects.hash(description, id, localEndpointIP, name, peerCode, preSharedKey,
                remoteEndpointIP, sessionMode, stretchedNetworks, tunnelInterface, status, edgeGateway);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because this compares getClass, an instance of a subclass never equals an L2VpnSession,
        // even when every field is identical.
        if (getClass() != obj.getClass())
            return false;
        L2VpnSession other = (L2VpnSession) obj;
        // sessionMode is compared with == and the other fields with Objects.equals; both forms are
        // null-safe.
        return Objects.equals(description, other.description) && Objects.equals(id, other.id) &&
                Objects.equals(localEndpointIP, other.localEndpointIP) && Objects.equals(name, other.name) &&
                Objects.equals(peerCode, other.peerCode) && Objects.equals(preSharedKey, other.preSharedKey) &&
                Objects.equals(remoteEndpointIP, other.remoteEndpointIP) && sessionMode == other.sessionMode &&
                Objects.equals(stretchedNetworks, other.stretchedNetworks) &&
                Objects.equals(tunnelInterface, other.tunnelInterface) && Objects.equals(status, other.status) &&
                Objects.equals(edgeGateway, other.edgeGateway);
    }

    @Override
    public String toString() {
        // A non-null peerCode always prints as four asterisks whatever its length, so the output
        // does not reveal the value or its size; a null peerCode prints as null.
        return "L2VpnSession " +
                "{id=" + id +
                ", name=" + name +
                ", description=" + description +
                ", localEndpointIP=" + localEndpointIP +
                ", remoteEndpointIP=" + remoteEndpointIP +
                ", tunnelInterface=" + tunnelInterface +
                ", stretchedNetworks=" + stretchedNetworks +
                ", sessionMode=" + sessionMode +
                ", peerCode=" + (peerCode == null ? null : "****") +
                ", status=" + status +
                ", edgeGateway=" + edgeGateway + "}";
    }
}
