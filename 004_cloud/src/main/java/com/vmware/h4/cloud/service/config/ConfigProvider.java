package com.vmware.h4.cloud.service.config;

import com.vmware.h4.cloud.api.model.configuration.DataEngineInfo;

/**
 * H4 DR site configuration provider. Provides configuration data and required processing type of
 * op on all sites.
 *
 */
public interface ConfigProvider {

   /**
    * Implemented locally and by RemoteConfigProvider, which forwards each call to a peer site.
    */
   DataEngineInfo getDataEngineInfo();

   boolean isSrcGuestCustSuppressed();
}
