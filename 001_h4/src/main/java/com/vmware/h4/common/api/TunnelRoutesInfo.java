/*
 * Snapshot of a tunnel's routing: outbound destinations, each a TunnelRouteStatus, and reverse
 * transports, each a ReverseTransportInfo. The constructor stores both list references as given,
 * with no copy and no null check. An absent JSON property therefore leaves its field null, and
 * later changes to the caller's list show through. equals and hashCode delegate to List, so
 * element order matters: the same routes in another order make two snapshots unequal. The class
 * carries the version tag 4.3.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import java.util.List;
import java.util.Objects;

@Since("4.3")
public class TunnelRoutesInfo {

   /**
    * One entry per outbound route, each with its own type, address, port and optional error.
    */
   public final List<TunnelRouteStatus> destinations;
   public final List<ReverseTransportInfo> reverseTransports;

   @JsonCreator
   public TunnelRoutesInfo(
         @JsonProperty("destinations") List<TunnelRouteStatus> destinations,
         @JsonProperty("reverseTransports") List<ReverseTransportInfo> reverseTransports) {
      this.destinations = destinations;
      this.reverseTransports = reverseTransports;
   }

   /**
    * Reverse-transport entry holding remoteTunnelSha, an incoming transport count, and site and
    * replicatorId strings. It is immutable, and equality is field by field.
    */
   public static class ReverseTransportInfo {

      public final String remoteTunnelSha;
      /**
       * Boxed Integer, so an absent count stays null rather than becoming 0. A null count and a
       * count of 0 are therefore unequal.
       */
      public final Integer incomingTransportsCount;
      public final String site;
      public final String replicatorId;

      @JsonCreator
      public ReverseTransportInfo(
            @JsonProperty("remoteTunnelSha") String remoteTunnelSha,
            @JsonProperty("incomingTransportsCount") Integer incomingTransportsCount,
            @JsonProperty("site") String site,
            @JsonProperty("replicatorId") String replicatorId) {
         this.remoteTunnelSha = remoteTunnelSha;
         this.incomingTransportsCount = incomingTransportsCount;
         this.site = site;
         this.replicatorId = replicatorId;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         ReverseTransportInfo that = (ReverseTransportInfo) o;
         // All four fields are compared null-safely, so two entries that both have null in the
         // same field still match on it.
         return Objects.equals(remoteTunnelSha, that.remoteTunnelSha)
                && Objects.equals(incomingTransportsCount, that.incomingTransportsCount)
                && Objects.equals(site, that.site)
                && Objects.equals(replicatorId, that.replicatorId);
      }

      @Override
      public int hashCode() {
         return Objects.hash(remoteTunnelSha, incomingTransportsCount, site, replicatorId);
      }

      @Override
      public String toString() {
         return "ReverseTransportInfo{"
                + "remoteTunnelSha='" + remoteTunnelSha + '\''
                + ", incomingTransportsCount=" + incomingTransportsCount
                + ", site='" + site + '\''
                + ", replicatorId='" + replicatorId + '\''
                + '}';
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      TunnelRoutesInfo that = (TunnelRoutesInfo) o;
      // Either list may be null. Two snapshots with null in the same list compare equal on that
      // list.
      return Objects.equals(destinations, that.destinations)
             && Objects.equals(reverseTransports, that.reverseTransports);
   }

   @Override
   public int hashCode() {
      return Objects.hash(destinations, reverseTransports);
   }

   @Override
   public String toString() {
      return "TunnelRoutesInfo{"
             + "destinations=" + destinations
             + ", reverseTransports=" + reverseTransports
             + '}';
   }
}
