/*
 * Holds an edge gateway's id and name together with the ids and names of its organization and VDC,
 * read from JSON by Jackson through the constructor. All six fields take part in equals, hashCode
 * and toString, and none carries a validation mark.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * L2VPN session edge gateway
 */
@Since("4.2")
public class L2VpnSessionEdgeGateway {

   public final String id;

   public final String name;

   public final String orgId;

   public final String orgName;

   public final String vdcId;

   public final String vdcName;

   @JsonCreator
   public L2VpnSessionEdgeGateway(
         @JsonProperty("id") String id,
         @JsonProperty("name") String name,
         @JsonProperty("orgId") String orgId,
         @JsonProperty("orgName") String orgName,
         @JsonProperty("vdcId") String vdcId,
         @JsonProperty("vdcName") String vdcName) {
      this.id = id;
      this.name = name;
      this.orgId = orgId;
      this.orgName = orgName;
      this.vdcId = vdcId;
      this.vdcName = vdcName;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // This uses getClass rather than instanceof, so an instance of a subclass never equals an
      // instance of this class.
      if (o == null || getClass() != o.getClass()) return false;
      L2VpnSessionEdgeGateway that = (L2VpnSessionEdgeGateway) o;
      return Objects.equals(id, that.id) &&
            Objects.equals(name, that.name) &&
            Objects.equals(orgId, that.orgId) &&
            Objects.equals(orgName, that.orgName) &&
            Objects.equals(vdcId, that.vdcId) &&
            Objects.equals(vdcName, that.vdcName);
   }

   @Override
   public int hashCode() {
      // Hashes the same six fields that equals compares, keeping equal gateways on equal hash
      // codes.
      return Objects.hash(id, name, orgId, orgName, vdcId, vdcName);
   }

   @Override
   public String toString() {
      // Each value is wrapped in single quotes, so a null field prints as 'null'.
      return "L2VpnSessionEdgeGateway{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", orgId='" + orgId + '\'' +
            ", orgName='" + orgName + '\'' +
            ", vdcId='" + vdcId + '\'' +
            ", vdcName='" + vdcName + '\'' +
            '}';
   }
}
