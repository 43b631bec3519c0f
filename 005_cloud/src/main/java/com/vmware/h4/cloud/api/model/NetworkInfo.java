/*
 * Immutable JSON model of a network with its id, name, subnets and the kind of network backing it,
 * with value equality over all four fields.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.vcloud.Subnet;

import java.util.List;
import java.util.Objects;

public class NetworkInfo {

   /**
    * These constants equal the JSON property names in the constructor and must change with them.
    */
   public static final String ID_FIELD = "id";
   public static final String NAME_FIELD = "name";
   public static final String SUBNETS_FIELD = "subnets";
   public static final String BACKING_NETWORK_TYPE_FIELD = "backingNetworkType";

   public final String id;
   public final String name;
   @Since("4.2")
   public final List<Subnet> subnets;
   @Since("4.2")
   public final BackingNetworkType backingNetworkType;

   @JsonCreator
   public NetworkInfo(
         @JsonProperty("id") String id,
         @JsonProperty("name") String name,
         @JsonProperty("subnets") List<Subnet> subnets,
         @JsonProperty("backingNetworkType") BackingNetworkType backingNetworkType) {
      this.id = id;
      this.name = name;
      this.subnets = subnets;
      this.backingNetworkType = backingNetworkType;
   }

   /**
    * Jackson maps these constants by name by default, so JSON must carry one of the six exact
    * names, such as "DV_PORTGROUP"; renaming a constant changes the accepted wire value.
    */
   public enum BackingNetworkType {
      DV_PORTGROUP,
      VIRTUAL_WIRE,
      IMPORTED_T_LOGICAL_SWITCH,
      OPAQUE_NETWORK,
      NSXT_FIXED_SEGMENT,
      NSXT_FLEXIBLE_SEGMENT
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      NetworkInfo that = (NetworkInfo) o;
      // Subnets are compared as ordered lists and the enum by identity, which works because each
      // enum constant is a single instance; null subnets or a null backing type equal only null.
      return Objects.equals(id, that.id) &&
             Objects.equals(name, that.name) &&
             Objects.equals(subnets, that.subnets) &&
             backingNetworkType == that.backingNetworkType;
   }

   @Override
   public int hashCode() {
      return Objects.hash(id, name, subnets, backingNetworkType);
   }

   @Override
   public String toString() {
      return "NetworkInfo{" +
             "id='" + id + '\'' +
             ", name='" + name + '\'' +
             ", subnets=" + subnets +
             ", backingNetworkType=" + backingNetworkType +
             '}';
   }
}
