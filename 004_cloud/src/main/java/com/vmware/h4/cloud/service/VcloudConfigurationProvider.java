package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.vcloud.VcloudEndpointConfiguration;
import com.vmware.h4.cloud.api.model.vcloud.VcloudSiteAssociationInfo;

/**
 * Provides VCloud configuration information.
 *
 */
public interface VcloudConfigurationProvider {

   /**
    * Method to allow abstraction of where configuration of vCloud is fetched.
    * <p>
    * Local Provider should return the endpoint configuration of the local cloud.
    * <p>
    * Remote provider should return the endpoint configuration from another cloud.
    *
    * @return {@link VcloudEndpointConfiguration endpoint configuration}.
    */
   VcloudEndpointConfiguration getEndpointConfig();

   /**
    * Method to get federation information for current cloud.
    *
    * @return {@link VcloudSiteAssociationInfo site association information}.
    */
   VcloudSiteAssociationInfo getSiteAssociationInfo();
}
