/*
 * Supplies TaskProvider instances through C4ProviderFactory, using the injected local provider and
 * building a RemoteTaskProvider for a named peer site.
 */
package com.vmware.h4.cloud.task;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;

import org.springframework.stereotype.Service;

@Service
public class TaskProviderFactory extends C4ProviderFactory<TaskProvider> {


    public TaskProviderFactory(TaskProvider localProvider, RuntimeConfig runtimeConfig, PeerConnector peerConnector) {
        super(localProvider, runtimeConfig, peerConnector);
    }

    @Override
    protected TaskProvider remoteProvider(PeerConnector peerConnector, String site) {
        return new RemoteTaskProvider(peerConnector, site);
    }
}
