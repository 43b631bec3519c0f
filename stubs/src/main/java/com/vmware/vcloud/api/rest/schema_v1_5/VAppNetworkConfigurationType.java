// Stand-in for the cloud director API schema type VAppNetworkConfigurationType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class VAppNetworkConfigurationType {
   private NetworkConfigurationType configuration;
   private String networkName;
   public NetworkConfigurationType getConfiguration() { return configuration; }
   public void setConfiguration(NetworkConfigurationType v) { this.configuration = v; }
   public String getNetworkName() { return networkName; }
   public void setNetworkName(String v) { this.networkName = v; }
}
