/*
 * Fixes the connector type of the shared ProviderFactory to ManagerPeerConnector, so manager-side
 * factories name only their provider type and forward all three constructor arguments unchanged.
 */
package com.vmware.h4.manager.peer.provider;

import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.common.peer.ProviderFactory;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;

public abstract class ManagerProviderFactory<T>
         extends ProviderFactory<T, ManagerPeerConnector> {

   public ManagerProviderFactory(
            final T localProvider,
            final MgmtRuntimeConfigBase runtimeConfig,
            final ManagerPeerConnector peerConnector) {

      super(localProvider, runtimeConfig, peerConnector);
   }

}
