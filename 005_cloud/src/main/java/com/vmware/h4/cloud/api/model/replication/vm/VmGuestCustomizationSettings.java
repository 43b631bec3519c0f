/*
 * Holds a VM's guest customization settings as one immutable value. Jackson builds it through the
 * annotated constructor, and the field annotations describe each property for Swagger. Every
 * change goes through a with-method or sanitize, each of which calls the full constructor with all
 * current values and one or two of them replaced, so the receiver itself is never modified. equals
 * and hashCode cover all sixteen fields, including the two password fields, while toString masks
 * those two.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Guest customization settings for a VM.")
public class VmGuestCustomizationSettings {

   /**
    * All sixteen constructor arguments are null, so every field of this shared instance is unset.
    * Because all fields are final and the class has no setters, nothing in this class can alter
    * the shared instance.
    */
   public static final VmGuestCustomizationSettings EMPTY =
         new VmGuestCustomizationSettings(null, null, null, null, null, null, null, null, null, null, null, null, null,null, null,null);

   /**
    * Each string field here keeps whatever text it was given; the class checks no format or
    * length, so empty or malformed values pass through unchanged.
    */
   @ApiModelProperty(value = "VMware Cloud Director VM computer name.", example = "workload-69")
   public final String computerName;

   @ApiModelProperty(value = "bat/sh script to be run in the VM on power on.", example = "echo 'hello world'")
   public final String customizationScript;

   /**
    * Boolean wrappers are used instead of boolean, so a property missing from JSON stays null
    * rather than becoming false, and callers can tell "not given" apart from false.
    */
   @ApiModelProperty(value = "Whether to require resetting of password.", example = "true")
   public final Boolean resetPasswordRequired;

   /**
    * Holds the password as plain text. sanitize sets it to null, and toString prints only a mask
    * when it is non-null, but equals and hashCode still compare and hash the real value.
    */
   @ApiModelProperty(value = "If set the admin password will be changed explicitly", example = "sEcUrEpAsS")
   public final String adminPassword;

   @ApiModelProperty(value = "Whether to automatically generate admin password.", example = "true")
   public final Boolean adminPasswordAuto;

   @ApiModelProperty(value = "Whether to allow or disallow admin password use.", example = "true")
   public final Boolean adminPasswordEnabled;

   /**
    * Handled the same way as adminPassword: sanitize clears it and toString masks it.
    */
   @ApiModelProperty(value = "Password for user to join a domain.", example = "sEcUrEpAsS")
   public final String domainUserPassword;

   @ApiModelProperty(value = "User name for user to join a domain.", example = "user1")
   public final String domainUserName;

   @ApiModelProperty(value = "Name of a domain to join.", example = "workgroup")
   public final String domainName;

   @Since("4.5")
   @ApiModelProperty(value = "Name of Windows domain Organization Unit.", example = "computers")
   public final String domainOrgUnit;

   @ApiModelProperty(value = "Whether to use organization settings.", example = "true")
   public final Boolean useOrgSettings;

   @ApiModelProperty(value = "Whether to join a domain.", example = "true")
   public final Boolean joinDomainEnabled;

   @ApiModelProperty(value = "Whether to change SID.", example = "true")
   public final Boolean changeSid;

   /**
    * Integer rather than int, so the count is null when absent. The class applies no range check,
    * so zero or a negative count is kept exactly as supplied.
    */
   @Since("4.5")
   @ApiModelProperty(value = "Number of automatic logins for admin user.", example = "3")
   public final Integer adminAutoLogonCount;

   @ApiModelProperty(value = "Whether to use guest customization at all.", example = "true")
   public final Boolean enabled;

   @ApiModelProperty(
         value = "Signifies how these guest customization settings were obtained. "
               + "Whether they were derived replicated from source or explicitly configured. "
               + "Read-only, ignored on update.")
   @Since("4.6")
   public final String resolutionType;

   @JsonCreator
   public VmGuestCustomizationSettings(
         @JsonProperty("computerName") String computerName,
         @JsonProperty("customizationScript") String customizationScript,
         @JsonProperty("resetPasswordRequired") Boolean resetPasswordRequired,
         @JsonProperty("adminPassword") String adminPassword,
         @JsonProperty("adminPasswordAuto") Boolean adminPasswordAuto,
         @JsonProperty("adminPasswordEnabled") Boolean adminPasswordEnabled,
         @JsonProperty("domainUserPassword") String domainUserPassword,
         @JsonProperty("domainUserName") String domainUserName,
         @JsonProperty("domainName") String domainName,
         @JsonProperty("domainOrgUnit") String domainOrgUnit,
         @JsonProperty("useOrgSettings") Boolean useOrgSettings,
         @JsonProperty("joinDomainEnabled") Boolean joinDomainEnabled,
         @JsonProperty("changeSid") Boolean changeSid,
         @JsonProperty("adminAutoLogonCount") Integer adminAutoLogonCount,
         @JsonProperty("enabled") Boolean enabled,
         @JsonProperty("resolutionType") String resolutionType) {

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
      this.resolutionType = resolutionType;
   }

   /**
    * Returns a copy that differs only in enabled. Passing null gives a copy whose enabled is
    * unset, the same as in EMPTY.
    */
   public VmGuestCustomizationSettings withEnabled(Boolean enabled) {
      return new VmGuestCustomizationSettings(computerName, customizationScript, resetPasswordRequired, adminPassword,
                                              adminPasswordAuto, adminPasswordEnabled, domainUserPassword, domainUserName,
                                              domainName, domainOrgUnit, useOrgSettings, joinDomainEnabled, changeSid,adminAutoLogonCount,
                                              enabled, resolutionType);
   }

   /**
    * Returns a copy that differs only in computerName; every other field, the passwords included,
    * is carried over unchanged.
    */
   public VmGuestCustomizationSettings withComputerName(String computerName) {
      return new VmGuestCustomizationSettings(computerName, customizationScript, resetPasswordRequired, adminPassword,
                                              adminPasswordAuto, adminPasswordEnabled, domainUserPassword, domainUserName,
                                              domainName, domainOrgUnit, useOrgSettings, joinDomainEnabled, changeSid,
                                              adminAutoLogonCount, enabled, resolutionType);
   }

   /**
    * Returns a copy with adminPassword and domainUserPassword set to null and every other field
    * kept. For example, settings with computerName "workload-69" and an admin password come back
    * with computerName "workload-69" and adminPassword null. Because equals compares the
    * passwords, the result equals the original only if both passwords were already null.
    */
   public VmGuestCustomizationSettings sanitize() {
      return new VmGuestCustomizationSettings(computerName, customizationScript, resetPasswordRequired, null,
                                              adminPasswordAuto, adminPasswordEnabled, null, domainUserName,
                                              domainName, domainOrgUnit, useOrgSettings, joinDomainEnabled, changeSid,
                                              adminAutoLogonCount, enabled, resolutionType);
   }

   /**
    * Returns a copy that differs only in resolutionType; the password fields are copied as they
    * are, not cleared.
    */
   public VmGuestCustomizationSettings withResolutionType(String resolutionType) {
      return new VmGuestCustomizationSettings(computerName, customizationScript, resetPasswordRequired, adminPassword,
                                              adminPasswordAuto, adminPasswordEnabled, domainUserPassword, domainUserName,
                                              domainName, domainOrgUnit, useOrgSettings, joinDomainEnabled, changeSid,
                                              adminAutoLogonCount, enabled, resolutionType);
   }

   /**
    * Comparing with getClass means an instance of a subclass is never equal to an instance of this
    * class, even if every field matches.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VmGuestCustomizationSettings that = (VmGuestCustomizationSettings) o;
      return Objects.equals(computerName, that.computerName) &&
             Objects.equals(customizationScript, that.customizationScript) &&
             Objects.equals(resetPasswordRequired, that.resetPasswordRequired) &&
             Objects.equals(adminPassword, that.adminPassword) &&
             Objects.equals(adminPasswordAuto, that.adminPasswordAuto) &&
             Objects.equals(adminPasswordEnabled, that.adminPasswordEnabled) &&
             Objects.equals(domainUserPassword, that.domainUserPassword) &&
             Objects.equals(domainUserName, that.domainUserName) &&
             Objects.equals(domainName, that.domainName) &&
             Objects.equals(domainOrgUnit, that.domainOrgUnit) &&
             Objects.equals(useOrgSettings, that.useOrgSettings) &&
             Objects.equals(joinDomainEnabled, that.joinDomainEnabled) &&
             Objects.equals(changeSid, that.changeSid) &&
             Objects.equals(adminAutoLogonCount, that.adminAutoLogonCount) &&
             Objects.equals(enabled, that.enabled) &&
             Objects.equals(resolutionType, that.resolutionType);
   }

   /**
    * Hashes the same sixteen fields that equals compares, so equal objects hash alike; the
    * password values also feed into the hash.
    */
   @Override
   public int hashCode() {
      return Objects.hash(computerName, customizationScript, resetPasswordRequired, adminPassword, adminPasswordAuto,
                          adminPasswordEnabled, domainUserPassword, domainUserName, domainName, domainOrgUnit,
                          useOrgSettings, joinDomainEnabled, changeSid,adminAutoLogonCount, enabled, resolutionType);
   }

   @Override
   public String toString() {
      // A set password prints as '****' and an unset one as null, so the output shows whether a
      // password exists without revealing its text. Other string fields are wrapped in quotes, so
      // a null string prints as 'null' while a null Boolean prints as a bare null.
      return "VmGuestCustomizationSettings{" +
             "computerName='" + computerName + '\'' +
             ", customizationScript='" + customizationScript + '\'' +
             ", resetPasswordRequired=" + resetPasswordRequired +
             ", adminPassword=" + (adminPassword != null ? "'****'" : null) +
             ", adminPasswordAuto=" + adminPasswordAuto +
             ", adminPasswordEnabled=" + adminPasswordEnabled +
             ", domainUserPassword=" + (domainUserPassword != null ? "'****'" : null) +
             ", domainUserName='" + domainUserName + '\'' +
             ", domainName='" + domainName + '\'' +
             ", domainOrgUnit='" + domainOrgUnit + '\'' +
             ", useOrgSettings=" + useOrgSettings +
             ", joinDomainEnabled=" + joinDomainEnabled +
             ", changeSid=" + changeSid +
             ", adminAutoLogonCount=" + adminAutoLogonCount +
             ", enabled=" + enabled +
             ", resolutionType='" + resolutionType + '\'' +
             '}';
   }
}
