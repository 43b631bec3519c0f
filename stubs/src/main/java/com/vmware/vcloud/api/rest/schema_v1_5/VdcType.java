// Stand-in for the cloud director API schema type VdcType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class VdcType extends EntityType {
   private CapabilitiesType capabilities;
   private VdcStorageProfilesType vdcStorageProfiles;
   private Integer vmQuota;
   private Boolean isEnabled;
   public CapabilitiesType getCapabilities() { return capabilities; }
   public void setCapabilities(CapabilitiesType v) { this.capabilities = v; }
   public VdcStorageProfilesType getVdcStorageProfiles() { return vdcStorageProfiles; }
   public void setVdcStorageProfiles(VdcStorageProfilesType v) { this.vdcStorageProfiles = v; }
   public Integer getVmQuota() { return vmQuota; }
   public void setVmQuota(Integer v) { this.vmQuota = v; }
   public Boolean isIsEnabled() { return isEnabled; }
   public void setIsEnabled(Boolean v) { this.isEnabled = v; }
}
