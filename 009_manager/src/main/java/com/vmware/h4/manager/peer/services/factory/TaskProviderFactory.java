/*
 * Supplies TaskProvider instances as a Spring service, pairing the injected local TaskProvider
 * with the runtime configuration and peer connector in the ManagerProviderFactory base.
 */
package com.vmware.h4.manager.peer.services.factory;

import com.vmware.h4.common.config.MgmtRuntimeConfigBase;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.peer.provider.ManagerProviderFactory;
import com.vmware.h4.manager.peer.services.task.RemoteTaskProvider;
import com.vmware.h4.manager.task.TaskProvider;

import org.springframework.stereotype.Service;

@Service
public class TaskProviderFactory extends ManagerProviderFactory<TaskProvider> {

   public TaskProviderFactory(
            final TaskProvider localProvider,
            final MgmtRuntimeConfigBase runtimeConfig,
            final ManagerPeerConnector peerConnector) {

      super(localProvider, runtimeConfig, peerConnector);
   }

   /**
    * Builds a fresh RemoteTaskProvider on each call from the connector and the site string passed
    * in.
    */
   @Override
   protected TaskProvider remoteProvider(
            final ManagerPeerConnector peerConnector,
            final String site) {

      return new RemoteTaskProvider(peerConnector, site);
   }

}
