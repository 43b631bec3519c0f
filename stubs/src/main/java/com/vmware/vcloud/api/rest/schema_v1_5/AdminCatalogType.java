// Stand-in for the cloud director API schema type AdminCatalogType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class AdminCatalogType extends EntityType {
   private ExternalCatalogSubscriptionParamsType externalCatalogSubscriptionParams;
   public ExternalCatalogSubscriptionParamsType getExternalCatalogSubscriptionParams() { return externalCatalogSubscriptionParams; }
   public void setExternalCatalogSubscriptionParams(ExternalCatalogSubscriptionParamsType v) { this.externalCatalogSubscriptionParams = v; }
}
