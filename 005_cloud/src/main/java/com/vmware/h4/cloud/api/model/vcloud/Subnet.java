/*
 * Models a subnet as a gateway address, a prefix length and a list of IP ranges, filled by Jackson
 * through the constructor. equals, hashCode and toString all use these three fields.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkDescriptor.IpRange;

import java.util.List;
import java.util.Objects;

/**
 * Vcloud REST API Subnet object model
 */
@Since("4.2")
public class Subnet {

   /**
    * Subnet gateway IP address
    */
   public final String gateway;

   /**
    * CIDR prefix length
    */
   public final Integer prefixLength;

   /**
    * A list of IP ranges in the subnet
    */
   public final List<IpRange> ipRanges;

   /**
    * Values are stored as given: the ipRanges list is kept by reference, and none of the three
    * values is checked for null.
    */
   @JsonCreator
   public Subnet(
         @JsonProperty("gateway") String gateway,
         @JsonProperty("prefixLength") Integer prefixLength,
         @JsonProperty("ipRanges") List<IpRange> ipRanges) {
      this.gateway = gateway;
      this.prefixLength = prefixLength;
      this.ipRanges = ipRanges;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Subnet that = (Subnet) o;
      // Objects.equals compares prefixLength by value, so two boxed 200s are equal even when they
      // are different Integer objects. ipRanges equality rests on each IpRange's own equals, taken
      // in list order.
      return Objects.equals(gateway, that.gateway) &&
            Objects.equals(prefixLength, that.prefixLength) &&
            Objects.equals(ipRanges, that.ipRanges);
   }

   @Override
   public int hashCode() {
      return Objects.hash(gateway, prefixLength, ipRanges);
   }

   @Override
   public String toString() {
      return "Subnet{" +
            "gateway='" + gateway + '\'' +
            ", prefixLength=" + prefixLength +
            ", ipRanges=" + ipRanges +
            '}';
   }
}
