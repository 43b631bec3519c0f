package com.vmware.h4.replicator.monitoring.vc.host;

import com.vmware.h4.replicator.vc.monitoring.EntityInfo;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.SslThumbprintInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Essential info about a Host, needed for subsequent monitoring of Hosts.
 */
public class HostEntityInfo implements EntityInfo {

   /**
    * Possible IPs of a host.
    *
    * Includes both management and vSphere Replication NFC IPs if present in the host
    */
   public static class HostIp {
      public final String ip;
      public final boolean isNfc;

      public HostIp(String ip, boolean isNfc) {
         this.ip = ip;
         this.isNfc = isNfc;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         // Same scheme as a generated hashCode, where a null ip contributes 0. For ip null and
         // isNfc true: 31*(31*1+0)+1231 = 2192.
         result = prime * result + ((ip == null) ? 0 : ip.hashCode());
         // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
         result = prime * result + (isNfc ? 1231 : 1237);
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         HostIp other = (HostIp) obj;
         // Two null ips count as equal, matching the 0 used in hashCode.
         if (ip == null) {
            if (other.ip != null)
               return false;
         } else if (!ip.equals(other.ip))
            return false;
         // The same address as management and as NFC gives two distinct HostIps.
         if (isNfc != other.isNfc)
            return false;
         return true;
      }

      @Override
      public String toString() {
         return "HostIp [ip=" + ip + ", isNfc=" + isNfc + "]";
      }
   };

   @Override
   public EntityKey getKey() {
      return key;
   }

   /**
    * Key for this entity.
    */
   final public EntityKey key;

   /**
    * Connection state of this Host.
    */
   final public HostSystem.ConnectionState connectionState;

   /**
    * SSL thumbprints of this Host.
    */
   final public List<String> trustedThumbprints;

   /**
    * Public SSL certificate of the host if replicator needs to trust it,
    * or null if replicator doesn't need to trust the host.
    */
   final public byte[] certificate;

   /**
    * Management and replication NFC IPs for the host after filtering for eligibility.
    */
   final public List<HostIp> hostIps;

   /**
    * Constructor that performs a simple assignment for each member.
    */
   public HostEntityInfo(EntityKey key, HostSystem.ConnectionState connectionState, final SslThumbprintInfo[] trustedThumbprints,
         byte[] certificate, List<HostIp> hostIps) {
      this.key = key;
      this.connectionState = connectionState;
      // Stored without copying; a null certificate means the host need not be trusted.
      this.certificate = certificate;
      List<String> thumbprints = new ArrayList<>();
      // The array must be non-null. Null entries are skipped, and duplicates across entries are
      // kept in encounter order.
      for (SslThumbprintInfo thInfo : trustedThumbprints) {
         if (thInfo != null) {
            thumbprints.addAll(Arrays.asList(thInfo.sslThumbprints));
         }
      }

      this.trustedThumbprints = Collections.unmodifiableList(thumbprints);
      // Wraps the caller's list without copying, so the caller must not change it afterwards; a
      // null list throws.
      this.hostIps = Collections.unmodifiableList(hostIps);
   }

   @Override
   public String toString() {
      return "HostEntityInfo{" +
            "key=" + key +
            ", connectionState=" + connectionState +
            ", trustedThumbprints=" + trustedThumbprints +
            ", certificate=" + Arrays.toString(certificate) +
            ", hostIps=" + hostIps +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;
      HostEntityInfo that = (HostEntityInfo) o;
      return Objects.equals(key, that.key)
            && connectionState == that.connectionState
            && Objects.equals(trustedThumbprints, that.trustedThumbprints)
            && Arrays.equals(certificate, that.certificate)
            && Objects.equals(hostIps, that.hostIps);
   }

   @Override
   public int hashCode() {
      int result = Objects.hash(key, connectionState, trustedThumbprints, hostIps);
      result = 31 * result + Arrays.hashCode(certificate);
      return result;
   }
}
