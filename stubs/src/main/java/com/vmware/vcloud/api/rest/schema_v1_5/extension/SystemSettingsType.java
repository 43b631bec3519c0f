// Stand-in for the cloud director API schema type SystemSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class SystemSettingsType {
   private GeneralSettingsType generalSettings;
   public GeneralSettingsType getGeneralSettings() { return generalSettings; }
   public void setGeneralSettings(GeneralSettingsType v) { this.generalSettings = v; }
}
