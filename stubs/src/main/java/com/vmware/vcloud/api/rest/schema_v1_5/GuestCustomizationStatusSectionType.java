// Stand-in for the cloud director API schema type GuestCustomizationStatusSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class GuestCustomizationStatusSectionType {
   private String guestCustStatus;
   public String getGuestCustStatus() { return guestCustStatus; }
   public void setGuestCustStatus(String v) { this.guestCustStatus = v; }
}
