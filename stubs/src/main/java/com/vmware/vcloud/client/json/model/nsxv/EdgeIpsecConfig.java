// Stand-in for the cloud director JSON API model EdgeIpsecConfig: a plain bean with the members its callers use.
package com.vmware.vcloud.client.json.model.nsxv;

import com.vmware.vcloud.client.json.model.Subnets;
import java.util.List;

public class EdgeIpsecConfig {
   public final boolean enabled;
   public final EdgeIpsecConfig.Sites sites;
   public EdgeIpsecConfig(boolean enabled, EdgeIpsecConfig.Sites sites) {
      this.enabled = enabled;
      this.sites = sites;
   }
   public EdgeIpsecConfig withEnabled(boolean enabled) { return new EdgeIpsecConfig(enabled, sites); }
   public EdgeIpsecConfig withSites(Sites sites) { return new EdgeIpsecConfig(enabled, sites); }
   public static class Sites {
      public final List<EdgeIpsecConfig.Site> sites;
      public Sites(List<EdgeIpsecConfig.Site> sites) {
         this.sites = sites;
      }
   }
   public static class Subnets {
      public final List<String> subnets;
      public Subnets(List<String> subnets) {
         this.subnets = subnets;
      }
   }
   public static class TunnelInterface {
      public final String label;
      public final String ipAddress;
      public final Integer mtu;
      public TunnelInterface(String label, String ipAddress, Integer mtu) {
         this.label = label;
         this.ipAddress = ipAddress;
         this.mtu = mtu;
      }
   }
   public static class Site {
      public final boolean enabled;
      public final String name;
      public final String localId;
      public final String localIp;
      public final String peerId;
      public final String peerIp;
      public final String ipsecSessionType;
      public final EdgeIpsecConfig.TunnelInterface tunnelInterface;
      public final String encryptionAlgorithm;
      public final boolean enablePfs;
      public final String dhGroup;
      public final EdgeIpsecConfig.Subnets localSubnets;
      public final EdgeIpsecConfig.Subnets peerSubnets;
      public final String psk;
      public final String authenticationMode;
      public final Object extension;
      public final String siteId;
      public final String ikeOption;
      public final String digestAlgorithm;
      public final boolean responderOnly;
      public final String complianceSuite;
      public Site(boolean enabled, String name, String localId, String localIp, String peerId, String peerIp, String ipsecSessionType, EdgeIpsecConfig.TunnelInterface tunnelInterface, String encryptionAlgorithm, boolean enablePfs, String dhGroup, EdgeIpsecConfig.Subnets localSubnets, EdgeIpsecConfig.Subnets peerSubnets, String psk, String authenticationMode, Object extension, String siteId, String ikeOption, String digestAlgorithm, boolean responderOnly, String complianceSuite) {
         this.enabled = enabled;
         this.name = name;
         this.localId = localId;
         this.localIp = localIp;
         this.peerId = peerId;
         this.peerIp = peerIp;
         this.ipsecSessionType = ipsecSessionType;
         this.tunnelInterface = tunnelInterface;
         this.encryptionAlgorithm = encryptionAlgorithm;
         this.enablePfs = enablePfs;
         this.dhGroup = dhGroup;
         this.localSubnets = localSubnets;
         this.peerSubnets = peerSubnets;
         this.psk = psk;
         this.authenticationMode = authenticationMode;
         this.extension = extension;
         this.siteId = siteId;
         this.ikeOption = ikeOption;
         this.digestAlgorithm = digestAlgorithm;
         this.responderOnly = responderOnly;
         this.complianceSuite = complianceSuite;
      }
   }
}
