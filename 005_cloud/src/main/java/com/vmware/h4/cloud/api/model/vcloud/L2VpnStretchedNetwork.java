/*
 * Describes one org VDC network carried over an L2VPN by its id, its name and a numeric tunnel id,
 * read from JSON by Jackson through the constructor.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

/**
 * Vcloud L2VPN stretched network data object
 */
@Since("4.2")
public class L2VpnStretchedNetwork {

   public final String orgVdcNetworkId;

   public final String orgVdcNetworkName;

   /**
    * A primitive int, so it is never null and equals compares it with ==; Objects.hash boxes it
    * for hashing.
    */
   public final int tunnelId;

   @JsonCreator
   public L2VpnStretchedNetwork(@JsonProperty("orgVdcNetworkId") String orgVdcNetworkId,
         @JsonProperty("orgVdcNetworkName") String orgVdcNetworkName, @JsonProperty("tunnelId") int tunnelId) {
      this.orgVdcNetworkId = orgVdcNetworkId;
      this.orgVdcNetworkName = orgVdcNetworkName;
      this.tunnelId = tunnelId;
   }

   @Override
   public int hashCode() {
      return Objects.hash(orgVdcNetworkId, orgVdcNetworkName, tunnelId);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      if (getClass() != obj.getClass()) {
         return false;
      }

      L2VpnStretchedNetwork other = (L2VpnStretchedNetwork) obj;
      // Two objects are equal only when id, name and tunnel id all match, so the same network on
      // tunnel 1 and on tunnel 2 gives two unequal objects.
      return Objects.equals(orgVdcNetworkId, other.orgVdcNetworkId) && Objects.equals(orgVdcNetworkName, other.orgVdcNetworkName) && tunnelId == other.tunnelId;
   }

   @Override
   public String toString() {
      return "L2VpnStretchedNetwork {orgVdcNetworkId=" + orgVdcNetworkId + ", orgVdcNetworkName=" + orgVdcNetworkName + ", tunnelId=" + tunnelId + "}";
   }

}
