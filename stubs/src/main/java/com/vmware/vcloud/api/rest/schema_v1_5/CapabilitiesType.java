// Stand-in for the cloud director API schema type CapabilitiesType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class CapabilitiesType {
   private SupportedHardwareVersionsType supportedHardwareVersions;
   public SupportedHardwareVersionsType getSupportedHardwareVersions() { return supportedHardwareVersions; }
   public void setSupportedHardwareVersions(SupportedHardwareVersionsType v) { this.supportedHardwareVersions = v; }
}
