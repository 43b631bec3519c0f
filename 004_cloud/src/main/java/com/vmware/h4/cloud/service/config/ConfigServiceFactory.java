package com.vmware.h4.cloud.service.config;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;

import org.springframework.stereotype.Service;

/**
 * Config Service Factory. Creates the appropriate config provider for the
 * site and dispatches calls to it
 *
 */
@Service
public class ConfigServiceFactory extends C4ProviderFactory<ConfigProvider> {

   public ConfigServiceFactory(ConfigProvider localProvider, RuntimeConfig runtimeConfig, PeerConnector peerConnector) {
      super(localProvider, runtimeConfig, peerConnector);
   }

   /**
    * Builds a new provider on each call, bound to the given site. Each of its calls acquires its
    * own peer client.
    */
   @Override
   protected ConfigProvider remoteProvider(PeerConnector peerConnector, String site) {
      return new RemoteConfigProvider(peerConnector, site);
   }
}
