// Stand-in for the cloud director API schema type GeneralSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5.extension;

public class GeneralSettingsType {
   private String restApiBaseUri;
   private String tenantPortalExternalAddress;
   public String getRestApiBaseUri() { return restApiBaseUri; }
   public void setRestApiBaseUri(String v) { this.restApiBaseUri = v; }
   public String getTenantPortalExternalAddress() { return tenantPortalExternalAddress; }
   public void setTenantPortalExternalAddress(String v) { this.tenantPortalExternalAddress = v; }
}
