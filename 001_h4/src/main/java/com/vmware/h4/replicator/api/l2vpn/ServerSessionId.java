/*
 * Immutable two-part key that points at a server session by edgeGatewayId and sessionId.
 * ClientSession, ClientSessionCreateSpec and ClientSessionUpdateSpec all carry it, and Jackson
 * builds it through the annotated constructor.
 */
package com.vmware.h4.replicator.api.l2vpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class ServerSessionId {
    public final String edgeGatewayId;
    public final String sessionId;

    @JsonCreator
    public ServerSessionId(@JsonProperty("edgeGatewayId") String edgeGatewayId,
                           @JsonProperty("sessionId") String sessionId) {
        super();
        this.edgeGatewayId = edgeGatewayId;
        this.sessionId = sessionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(edgeGatewayId, sessionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServerSessionId other = (ServerSessionId) obj;
        // Both parts must match, so the same sessionId under a different edgeGatewayId is a
        // different key.
        return Objects.equals(edgeGatewayId, other.edgeGatewayId) && Objects.equals(sessionId, other.sessionId);
    }
    
    @Override
    public String toString() {
        return "ServerSessionRef {edgeGatewayId=" + edgeGatewayId + ", sessionId=" + sessionId + "}";
    }
}
