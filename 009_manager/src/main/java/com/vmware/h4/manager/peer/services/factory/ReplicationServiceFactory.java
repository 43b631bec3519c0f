/*
 * Supplies ReplicationProviderService instances as a Spring service. The injected local
 * implementation, the runtime configuration and the peer connector are handed to the
 * ManagerProviderFactory base, and remoteProvider builds a RemoteReplicationProviderService that
 * routes calls to one named site through that connector.
 */
package com.vmware.h4.manager.peer.services.factory;

import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.peer.provider.ManagerProviderFactory;
import com.vmware.h4.manager.peer.services.replication.RemoteReplicationProviderService;
import com.vmware.h4.manager.peer.services.replication.ReplicationProviderService;

import org.springframework.stereotype.Service;

@Service
public class ReplicationServiceFactory extends
      ManagerProviderFactory<ReplicationProviderService> {

   public ReplicationServiceFactory(
            final ReplicationProviderService localProvider,
            final MgmtRuntimeConfigBase runtimeConfig,
            final ManagerPeerConnector peerConnector) {

      super(localProvider, runtimeConfig, peerConnector);
   }

   /**
    * Creates a new proxy on each call; its constructor only stores the connector and site, so no
    * client is opened here.
    */
   @Override
   protected ReplicationProviderService remoteProvider(
            final ManagerPeerConnector peerConnector,
            final String site) {

      return new RemoteReplicationProviderService(peerConnector, site);
   }

}
