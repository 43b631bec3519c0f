// Stand-in for the cloud director API schema type GuestCustomizationSectionType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

import com.vmware.vcloud.api.rest.schema.ovf.SectionType;

public class GuestCustomizationSectionType extends SectionType {
   private Integer adminAutoLogonCount;
   private String adminPassword;
   private String computerName;
   private String customizationScript;
   private String domainName;
   private String domainUserName;
   private String domainUserPassword;
   private String machineObjectOU;
   private Boolean adminAutoLogonEnabled;
   private Boolean adminPasswordAuto;
   private Boolean adminPasswordEnabled;
   private Boolean changeSid;
   private Boolean enabled;
   private Boolean joinDomainEnabled;
   private Boolean resetPasswordRequired;
   private Boolean useOrgSettings;
   public Integer getAdminAutoLogonCount() { return adminAutoLogonCount; }
   public void setAdminAutoLogonCount(Integer v) { this.adminAutoLogonCount = v; }
   public String getAdminPassword() { return adminPassword; }
   public void setAdminPassword(String v) { this.adminPassword = v; }
   public String getComputerName() { return computerName; }
   public void setComputerName(String v) { this.computerName = v; }
   public String getCustomizationScript() { return customizationScript; }
   public void setCustomizationScript(String v) { this.customizationScript = v; }
   public String getDomainName() { return domainName; }
   public void setDomainName(String v) { this.domainName = v; }
   public String getDomainUserName() { return domainUserName; }
   public void setDomainUserName(String v) { this.domainUserName = v; }
   public String getDomainUserPassword() { return domainUserPassword; }
   public void setDomainUserPassword(String v) { this.domainUserPassword = v; }
   public String getMachineObjectOU() { return machineObjectOU; }
   public void setMachineObjectOU(String v) { this.machineObjectOU = v; }
   public Boolean isAdminAutoLogonEnabled() { return adminAutoLogonEnabled; }
   public void setAdminAutoLogonEnabled(Boolean v) { this.adminAutoLogonEnabled = v; }
   public Boolean isAdminPasswordAuto() { return adminPasswordAuto; }
   public void setAdminPasswordAuto(Boolean v) { this.adminPasswordAuto = v; }
   public Boolean isAdminPasswordEnabled() { return adminPasswordEnabled; }
   public void setAdminPasswordEnabled(Boolean v) { this.adminPasswordEnabled = v; }
   public Boolean isChangeSid() { return changeSid; }
   public void setChangeSid(Boolean v) { this.changeSid = v; }
   public Boolean isEnabled() { return enabled; }
   public void setEnabled(Boolean v) { this.enabled = v; }
   public Boolean isJoinDomainEnabled() { return joinDomainEnabled; }
   public void setJoinDomainEnabled(Boolean v) { this.joinDomainEnabled = v; }
   public Boolean isResetPasswordRequired() { return resetPasswordRequired; }
   public void setResetPasswordRequired(Boolean v) { this.resetPasswordRequired = v; }
   public Boolean isUseOrgSettings() { return useOrgSettings; }
   public void setUseOrgSettings(Boolean v) { this.useOrgSettings = v; }
}
