// Stand-in for the cloud director API schema type OrgLeaseSettingsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class OrgLeaseSettingsType {
   private Integer storageLeaseSeconds;
   private Integer deploymentLeaseSeconds;
   public Integer getStorageLeaseSeconds() { return storageLeaseSeconds; }
   public void setStorageLeaseSeconds(Integer v) { this.storageLeaseSeconds = v; }
   public Integer getDeploymentLeaseSeconds() { return deploymentLeaseSeconds; }
   public void setDeploymentLeaseSeconds(Integer v) { this.deploymentLeaseSeconds = v; }
}
