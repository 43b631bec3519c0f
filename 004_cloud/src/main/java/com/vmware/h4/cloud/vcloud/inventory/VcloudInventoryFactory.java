/*
 * Builds vCloud inventory providers for C4ProviderFactory: the injected local provider is handed
 * to the base class, and for a named remote site it creates a RemoteVcloudInventoryService bound
 * to that site and the shared PeerConnector.
 */
package com.vmware.h4.cloud.vcloud.inventory;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;

import org.springframework.stereotype.Service;

@Service
public class VcloudInventoryFactory extends C4ProviderFactory<VcloudInventoryProvider> {

  public VcloudInventoryFactory(VcloudInventoryProvider localProvider, RuntimeConfig runtimeConfig,
      PeerConnector peerConnector) {
    super(localProvider, runtimeConfig, peerConnector);
  }

  @Override
  protected VcloudInventoryProvider remoteProvider(PeerConnector peerConnector, String site) {
    return new RemoteVcloudInventoryService(site, peerConnector);
  }
}
