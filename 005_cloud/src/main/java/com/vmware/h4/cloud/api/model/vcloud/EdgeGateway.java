/*
 * Immutable Jackson-bound description of an edge gateway: its identity, owning organization and
 * VDC, gateway type and uplink networks. uplinkSubnets is limited to versions before 4.6, while
 * ownerId, ownerName and uplinks start at 4.6. One constructor therefore accepts both shapes, and
 * the properties absent from the JSON stay null. withType returns a copy that differs only in
 * gateway type, and all eleven fields take part in equals, hashCode and toString.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;

import java.util.List;
import java.util.Objects;

@Since("4.2")
public class EdgeGateway {
    /**
     * These values equal the JSON property names that the constructor uses for id and name.
     */
    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";

    public final String id;
    public final String name;
    public final String orgId;
    public final String orgName;
    public final String vdcId;
    public final String vdcName;
    public final GatewayType gatewayType;

    // Superseded in 4.6 by the uplinks field.
    @Until("4.6")
    public final List<Subnet> uplinkSubnets;

    @Since("4.6")
    public final String ownerId;
    @Since("4.6")
    public final String ownerName;
    @Since("4.6")
    public final List<EdgeGatewayUplink> uplinks;

    /**
     * Three gateway kinds; Jackson matches incoming strings against these constant names.
     */
    public enum GatewayType {
        NSXV_BACKED, NSXT_BACKED, NSXT_IMPORTED
    }

    @JsonCreator
    public EdgeGateway(@JsonProperty("id") String id,
                       @JsonProperty("name") String name,
                       @JsonProperty("orgId") String orgId,
                       @JsonProperty("orgName") String orgName,
                       @JsonProperty("vdcId") String vdcId,
                       @JsonProperty("vdcName") String vdcName,
                       @JsonProperty("gatewayType") GatewayType gatewayType,
                       @JsonProperty("uplinkSubnets") List<Subnet> uplinkSubnets,
                       @JsonProperty("ownerId") String ownerId,
                       @JsonProperty("ownerName") String ownerName,
                       @JsonProperty("uplinks") List<EdgeGatewayUplink> uplinks) {
        this.id = id;
        this.name = name;
        this.orgId = orgId;
        this.orgName = orgName;
        this.vdcId = vdcId;
        this.vdcName = vdcName;
        this.gatewayType = gatewayType;
        this.uplinkSubnets = uplinkSubnets;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.uplinks = uplinks;
    }

    /**
     * Builds a new instance that passes every current field through except gatewayType. The list
     * fields are passed as the same references, so the copy and the original share them.
     */
    public EdgeGateway withType(GatewayType gatewayType) {
        return new EdgeGateway(
                this.id,
                this.name,
                this.orgId,
                this.orgName,
                this.vdcId,
                this.vdcName,
                gatewayType,
                this.uplinkSubnets,
                this.ownerId,
                this.ownerName,
                this.uplinks
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdgeGateway that = (EdgeGateway) o;
        // The lists are compared with their own equals, which for standard lists means the same
        // elements in the same order.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(orgId, that.orgId) &&
                Objects.equals(orgName, that.orgName) &&
                Objects.equals(vdcId, that.vdcId) &&
                Objects.equals(vdcName, that.vdcName) &&
                gatewayType == that.gatewayType &&
                Objects.equals(uplinkSubnets, that.uplinkSubnets) &&
                Objects.equals(ownerId, that.ownerId) &&
                Objects.equals(ownerName, that.ownerName) &&
                Objects.equals(uplinks, that.uplinks);
    }

    @Override
    public int hashCode() {
        // The same eleven fields that equals compares go into Objects.hash, which keeps hashCode
        // consistent with equals.
        return Objects.hash(id, name, orgId, orgName, vdcId, vdcName, gatewayType, uplinkSubnets,
                ownerId, ownerName, uplinks);
    }

    @Override
    public String toString() {
        // String fields are quoted while the enum and the lists are not, so a null string field
        // prints as 'null' and a null list prints as null.
        return "EdgeGateway{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", orgId='" + orgId + '\'' +
                ", orgName='" + orgName + '\'' +
                ", vdcId='" + vdcId + '\'' +
                ", vdcName='" + vdcName + '\'' +
                ", gatewayType=" + gatewayType +
                ", uplinkSubnets=" + uplinkSubnets +
                ", ownerId='" + ownerId + '\'' +
                ", ownerName='" + ownerName + '\'' +
                ", uplinks=" + uplinks +
                '}';
    }
}
