// Stand-in for the cloud director API schema type RecomposeVAppParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class RecomposeVAppParamsType {
   private String sourceVmId;
   private NetworkConnectionSectionType networkConnectionSection;
   public String getSourceVmId() { return sourceVmId; }
   public void setSourceVmId(String v) { this.sourceVmId = v; }
   public NetworkConnectionSectionType getNetworkConnectionSection() { return networkConnectionSection; }
   public void setNetworkConnectionSection(NetworkConnectionSectionType v) { this.networkConnectionSection = v; }
}
