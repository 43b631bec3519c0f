/*
 * Supplies VcloudConfigurationProvider instances: the injected local provider is passed to the
 * C4ProviderFactory base, and remote ones are built here for each site.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.security.C4SecurityHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Acts as a common base for the different providers for configuration including both local and remote.
 *
 */
@Service
public class VcloudConfigurationFactory extends C4ProviderFactory<VcloudConfigurationProvider> {

   @Autowired
   protected C4SecurityHolder securityHolder;

   public VcloudConfigurationFactory(VcloudConfigurationProvider localProvider, RuntimeConfig runtimeConfig,
         PeerConnector peerConnector) {
      super(localProvider, runtimeConfig, peerConnector);
   }

   @Override
   protected VcloudConfigurationProvider remoteProvider(PeerConnector peerConnector, String site) {
      // Uses the field-injected security holder, which Spring sets only after construction, so it
      // is still null while the constructor runs.
      return new RemoteVcloudConfigurationService(site, peerConnector, securityHolder);
   }
}
