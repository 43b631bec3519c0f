// Stand-in for the cloud director API schema type IpRangeType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class IpRangeType {
   private String endAddress;
   private String startAddress;
   public String getEndAddress() { return endAddress; }
   public void setEndAddress(String v) { this.endAddress = v; }
   public String getStartAddress() { return startAddress; }
   public void setStartAddress(String v) { this.startAddress = v; }
}
