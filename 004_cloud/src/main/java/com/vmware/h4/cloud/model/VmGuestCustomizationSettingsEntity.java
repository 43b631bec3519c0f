/*
 * Holds a VM's guest customization settings as columns embedded in the owning entity's table,
 * mirroring VmGuestCustomizationSettings field for field. The copy constructor takes every field
 * from an API value. update overwrites them in place but keeps the two stored passwords when the
 * incoming value carries null for them. toVmGuestCustomizationSettings builds a new API value from
 * the stored fields. Boxed Boolean and Integer types let every column hold null for a value that
 * was not set.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class VmGuestCustomizationSettingsEntity {
   /**
    * The column is declared with length 256, so the generated schema limits computer names to that
    * size.
    */
   @Column(length = 256)
   private String computerName;

   /**
    * A TEXT column definition keeps scripts free of a varchar length limit; this DDL is
    * database-specific.
    */
   @Column(columnDefinition = "TEXT")
   private String customizationScript;

   /**
    * The boxed type keeps null (not set) apart from false, and the same holds for the Boolean and
    * Integer fields below.
    */
   private Boolean resetPasswordRequired;
   private String adminPassword;
   private Boolean adminPasswordAuto;
   private Boolean adminPasswordEnabled;
   private String domainUserPassword;
   private String domainUserName;
   private String domainName;
   private String domainOrgUnit;
   private Boolean useOrgSettings;
   private Boolean joinDomainEnabled;
   private Boolean changeSid;
   private Integer adminAutoLogonCount;
   private Boolean enabled;

   /**
    * No-argument constructor that JPA needs to build the embeddable when a row is loaded.
    */
   public VmGuestCustomizationSettingsEntity() {
   }

   /**
    * Copies every field as it is, null passwords included, unlike update; the argument must not be
    * null.
    */
   public VmGuestCustomizationSettingsEntity(
         VmGuestCustomizationSettings vmGuestCustomizationSettings) {
      this.computerName = vmGuestCustomizationSettings.computerName;
      this.customizationScript = vmGuestCustomizationSettings.customizationScript;
      this.resetPasswordRequired = vmGuestCustomizationSettings.resetPasswordRequired;
      this.adminPassword = vmGuestCustomizationSettings.adminPassword;
      this.adminPasswordAuto = vmGuestCustomizationSettings.adminPasswordAuto;
      this.adminPasswordEnabled = vmGuestCustomizationSettings.adminPasswordEnabled;
      this.domainUserPassword = vmGuestCustomizationSettings.domainUserPassword;
      this.domainUserName = vmGuestCustomizationSettings.domainUserName;
      this.domainName = vmGuestCustomizationSettings.domainName;
      this.domainOrgUnit = vmGuestCustomizationSettings.domainOrgUnit;
      this.useOrgSettings = vmGuestCustomizationSettings.useOrgSettings;
      this.joinDomainEnabled = vmGuestCustomizationSettings.joinDomainEnabled;
      this.changeSid = vmGuestCustomizationSettings.changeSid;
      this.adminAutoLogonCount = vmGuestCustomizationSettings.adminAutoLogonCount;
      this.enabled = vmGuestCustomizationSettings.enabled;
   }

   /**
    * The parameters follow field order. Many are the same String or Boolean type, so a swapped
    * pair still compiles and is stored in the wrong column.
    */
   public VmGuestCustomizationSettingsEntity(
         String computerName,
         String customizationScript,
         Boolean resetPasswordRequired,
         String adminPassword,
         Boolean adminPasswordAuto,
         Boolean adminPasswordEnabled,
         String domainUserPassword,
         String domainUserName,
         String domainName,
         String domainOrgUnit,
         Boolean useOrgSettings,
         Boolean joinDomainEnabled,
         Boolean changeSid,
         Integer adminAutoLogonCount,
         Boolean enabled) {
      this.computerName = computerName;
      this.customizationScript = customizationScript;
      this.resetPasswordRequired = resetPasswordRequired;
      this.adminPassword = adminPassword;
      this.adminPasswordAuto = adminPasswordAuto;
      this.adminPasswordEnabled = adminPasswordEnabled;
      this.domainUserPassword = domainUserPassword;
      this.domainUserName = domainUserName;
      this.domainName = domainName;
      this.domainOrgUnit = domainOrgUnit;
      this.useOrgSettings = useOrgSettings;
      this.joinDomainEnabled = joinDomainEnabled;
      this.changeSid = changeSid;
      this.adminAutoLogonCount = adminAutoLogonCount;
      this.enabled = enabled;
   }

   public String getComputerName() {
      return computerName;
   }

   public void setComputerName(String computerName) {
      this.computerName = computerName;
   }

   public String getCustomizationScript() {
      return customizationScript;
   }

   public void setCustomizationScript(String customizationScript) {
      this.customizationScript = customizationScript;
   }

   public Boolean getResetPasswordRequired() {
      return resetPasswordRequired;
   }

   public void setResetPasswordRequired(Boolean resetPasswordRequired) {
      this.resetPasswordRequired = resetPasswordRequired;
   }

   public String getAdminPassword() {
      return adminPassword;
   }

   public void setAdminPassword(String adminPassword) {
      this.adminPassword = adminPassword;
   }

   public Boolean getAdminPasswordAuto() {
      return adminPasswordAuto;
   }

   public void setAdminPasswordAuto(Boolean adminPasswordAuto) {
      this.adminPasswordAuto = adminPasswordAuto;
   }

   public Boolean getAdminPasswordEnabled() {
      return adminPasswordEnabled;
   }

   public void setAdminPasswordEnabled(Boolean adminPasswordEnabled) {
      this.adminPasswordEnabled = adminPasswordEnabled;
   }

   public String getDomainUserPassword() {
      return domainUserPassword;
   }

   public void setDomainUserPassword(String domainUserPassword) {
      this.domainUserPassword = domainUserPassword;
   }

   public String getDomainUserName() {
      return domainUserName;
   }

   public void setDomainUserName(String domainUserName) {
      this.domainUserName = domainUserName;
   }

   public String getDomainName() {
      return domainName;
   }

   public void setDomainName(String domainName) {
      this.domainName = domainName;
   }

   public String getDomainOrgUnit() {
      return domainOrgUnit;
   }

   public void setDomainOrgUnit(String domainOrgUnit) {
      this.domainOrgUnit = domainOrgUnit;
   }

   public Boolean getUseOrgSettings() {
      return useOrgSettings;
   }

   public void setUseOrgSettings(Boolean useOrgSettings) {
      this.useOrgSettings = useOrgSettings;
   }

   public Boolean getJoinDomainEnabled() {
      return joinDomainEnabled;
   }

   public void setJoinDomainEnabled(Boolean joinDomainEnabled) {
      this.joinDomainEnabled = joinDomainEnabled;
   }

   public Boolean getChangeSid() {
      return changeSid;
   }

   public void setChangeSid(Boolean changeSid) {
      this.changeSid = changeSid;
   }

   public Integer getAdminAutoLogonCount() {
      return adminAutoLogonCount;
   }

   public void setAdminAutoLogonCount(Integer adminAutoLogonCount) {
      this.adminAutoLogonCount = adminAutoLogonCount;
   }

   public Boolean getEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Every field except adminPassword and domainUserPassword is overwritten, even with null. For
    * example, if the stored adminPassword is set and the incoming value has computerName "x" and a
    * null adminPassword, computerName becomes "x" and the stored adminPassword stays as it was.
    */
   public void update(VmGuestCustomizationSettings vmGuestCustomizationSettings) {
      this.computerName = vmGuestCustomizationSettings.computerName;
      this.customizationScript = vmGuestCustomizationSettings.customizationScript;
      this.resetPasswordRequired = vmGuestCustomizationSettings.resetPasswordRequired;
      // A null incoming password leaves the stored one in place, so a caller that does not resend
      // the password does not erase it.
      if (vmGuestCustomizationSettings.adminPassword != null) {
         this.adminPassword = vmGuestCustomizationSettings.adminPassword;
      }
      this.adminPasswordAuto = vmGuestCustomizationSettings.adminPasswordAuto;
      this.adminPasswordEnabled = vmGuestCustomizationSettings.adminPasswordEnabled;
      // Same rule for the domain user password: it changes only when a non-null value arrives.
      if (vmGuestCustomizationSettings.domainUserPassword != null) {
         this.domainUserPassword = vmGuestCustomizationSettings.domainUserPassword;
      }
      this.domainUserName = vmGuestCustomizationSettings.domainUserName;
      this.domainName = vmGuestCustomizationSettings.domainName;
      this.domainOrgUnit = vmGuestCustomizationSettings.domainOrgUnit;
      this.useOrgSettings = vmGuestCustomizationSettings.useOrgSettings;
      this.joinDomainEnabled = vmGuestCustomizationSettings.joinDomainEnabled;
      this.changeSid = vmGuestCustomizationSettings.changeSid;
      this.adminAutoLogonCount = vmGuestCustomizationSettings.adminAutoLogonCount;
      this.enabled = vmGuestCustomizationSettings.enabled;
   }

   /**
    * Arguments are passed in the API constructor's order. The final argument is always null
    * because this embeddable has no field for it, so that value is not kept across a save and
    * load.
    */
   public VmGuestCustomizationSettings toVmGuestCustomizationSettings() {
      return new VmGuestCustomizationSettings(
            computerName,
            customizationScript,
            resetPasswordRequired,
            adminPassword,
            adminPasswordAuto,
            adminPasswordEnabled,
            domainUserPassword,
            domainUserName,
            domainName,
            domainOrgUnit,
            useOrgSettings,
            joinDomainEnabled,
            changeSid,
            adminAutoLogonCount,
            enabled,
            null);
   }
}
