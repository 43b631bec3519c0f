// Stand-in for the cloud director API schema type PropertyConfigurationValueType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema.ovf;

public class PropertyConfigurationValueType {
   private String configuration;
   private String value;
   public String getConfiguration() { return configuration; }
   public void setConfiguration(String v) { this.configuration = v; }
   public String getValue() { return value; }
   public void setValue(String v) { this.value = v; }
}
