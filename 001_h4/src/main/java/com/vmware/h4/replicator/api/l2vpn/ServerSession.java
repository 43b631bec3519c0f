/*
 * Immutable description of one server-side session, holding the ids and names of the session, org,
 * vdc and edge gateway. ClientSession embeds it next to the lighter ServerSessionId reference.
 * Jackson builds it from JSON through the annotated constructor, and equality, hashing and the
 * string form all cover the same eight fields.
 */
package com.vmware.h4.replicator.api.l2vpn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.2")
public class ServerSession {
    /**
     * Each id is paired with a display name, and equals compares both. Two sessions with the same
     * ids but a different orgName are therefore unequal.
     */
    public final String  sessionId;
    public final String  sessionName;
    public final String  orgId;
    public final String  orgName;
    public final String  vdcId;
    public final String  vdcName;
    public final String  edgeGatewayId;
    public final String  edgeGatewayName;

    @JsonCreator
    public ServerSession(@JsonProperty("sessionId") String sessionId, @JsonProperty("sessionName") String sessionName,
                         @JsonProperty("orgId") String orgId, @JsonProperty("orgName") String orgName,
                         @JsonProperty("vdcId") String vdcId, @JsonProperty("vdcName") String vdcName,
                         @JsonProperty("edgeGatewayId") String edgeGatewayId,
                         @JsonProperty("edgeGatewayName") String edgeGatewayName) {
        super();
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.orgId = orgId;
        this.orgName = orgName;
        this.vdcId = vdcId;
        this.vdcName = vdcName;
        this.edgeGatewayId = edgeGatewayId;
        this.edgeGatewayName = edgeGatewayName;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares. Any order would keep the contract as
        // long as the set of fields matches.
        return Objects.hash(edgeGatewayId, edgeGatewayName, orgId, orgName, sessionId, sessionName, vdcId, vdcName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServerSession other = (ServerSession) obj;
        // All eight strings must match, nulls included. Two sessions that both have a null vdcName
        // and identical other fields are equal.
        return Objects.equals(edgeGatewayId, other.edgeGatewayId)
            && Objects.equals(edgeGatewayName, other.edgeGatewayName) && Objects.equals(orgId, other.orgId)
            && Objects.equals(orgName, other.orgName) && Objects.equals(sessionId, other.sessionId)
            && Objects.equals(sessionName, other.sessionName) && Objects.equals(vdcId, other.vdcId)
            && Objects.equals(vdcName, other.vdcName);
    }

    @Override
    public String toString() {
        return "ServerSession {sessionId=" + sessionId + ", sessionName=" + sessionName + ", orgId=" + orgId
                + ", orgName=" + orgName + ", vdcId=" + vdcId + ", vdcName=" + vdcName + ", edgeGatewayId="
                + edgeGatewayId + ", edgeGatewayName=" + edgeGatewayName + "}";
    }
}
