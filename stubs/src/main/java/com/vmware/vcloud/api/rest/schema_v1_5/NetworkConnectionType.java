// Stand-in for the cloud director API schema type NetworkConnectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class NetworkConnectionType {
   private String externalIpAddress;
   private String ipAddress;
   private String ipAddressAllocationMode;
   private String mACAddress;
   private String network;
   private String networkAdapterType;
   private Integer networkConnectionIndex;
   private Boolean isConnected;
   private Boolean needsCustomization;
   public String getExternalIpAddress() { return externalIpAddress; }
   public void setExternalIpAddress(String v) { this.externalIpAddress = v; }
   public String getIpAddress() { return ipAddress; }
   public void setIpAddress(String v) { this.ipAddress = v; }
   public String getIpAddressAllocationMode() { return ipAddressAllocationMode; }
   public void setIpAddressAllocationMode(String v) { this.ipAddressAllocationMode = v; }
   public String getMACAddress() { return mACAddress; }
   public void setMACAddress(String v) { this.mACAddress = v; }
   public String getNetwork() { return network; }
   public void setNetwork(String v) { this.network = v; }
   public String getNetworkAdapterType() { return networkAdapterType; }
   public void setNetworkAdapterType(String v) { this.networkAdapterType = v; }
   public Integer getNetworkConnectionIndex() { return networkConnectionIndex; }
   public void setNetworkConnectionIndex(Integer v) { this.networkConnectionIndex = v; }
   public Boolean isIsConnected() { return isConnected; }
   public void setIsConnected(Boolean v) { this.isConnected = v; }
   public Boolean isNeedsCustomization() { return needsCustomization; }
   public void setNeedsCustomization(Boolean v) { this.needsCustomization = v; }
}
