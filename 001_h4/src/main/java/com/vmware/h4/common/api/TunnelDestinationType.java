/*
 * Kinds of destination a tunnel route can target, with a lenient name parser.
 */
package com.vmware.h4.common.api;

public enum TunnelDestinationType {
   UNKNOWN,
   TUNNEL,
   CLOUD,
   MANAGER,
   REPLICATOR,
   LWDPROXY,
   H4DM;

   /**
    * The name must match exactly, so "tunnel" yields UNKNOWN; only IllegalArgumentException is
    * caught.
    */
   public static TunnelDestinationType fromStr(String str) {
      try {
         return valueOf(str);
      } catch (IllegalArgumentException e) {
         return TunnelDestinationType.UNKNOWN;
      }
   }
}
