// Stand-in for the cloud director API schema type NetworkConfigurationType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class NetworkConfigurationType {
   private NetworkFeaturesType features;
   private String fenceMode;
   private IpScopesType ipScopes;
   private ReferenceType parentNetwork;
   private RouterInfoType routerInfo;
   public NetworkFeaturesType getFeatures() { return features; }
   public void setFeatures(NetworkFeaturesType v) { this.features = v; }
   public String getFenceMode() { return fenceMode; }
   public void setFenceMode(String v) { this.fenceMode = v; }
   public IpScopesType getIpScopes() { return ipScopes; }
   public void setIpScopes(IpScopesType v) { this.ipScopes = v; }
   public ReferenceType getParentNetwork() { return parentNetwork; }
   public void setParentNetwork(ReferenceType v) { this.parentNetwork = v; }
   public RouterInfoType getRouterInfo() { return routerInfo; }
   public void setRouterInfo(RouterInfoType v) { this.routerInfo = v; }
}
