// Stand-in for the cloud director API schema type ExternalCatalogSubscriptionParamsType: a plain bean with the members its callers use.
package com.vmware.vcloud.api.rest.schema_v1_5;

public class ExternalCatalogSubscriptionParamsType {
   private Boolean subscribeToExternalFeeds;
   public Boolean isSubscribeToExternalFeeds() { return subscribeToExternalFeeds; }
   public void setSubscribeToExternalFeeds(Boolean v) { this.subscribeToExternalFeeds = v; }
}
