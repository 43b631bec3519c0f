/*
 * Registers a C4ProviderFactory for SLA profiles, giving the base class the local provider,
 * runtime config and peer connector. It supplies RemoteSlaProfileProvider as the way to reach a
 * given peer site.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;

import org.springframework.stereotype.Service;

@Service
public class SlaProfileProviderFactory extends C4ProviderFactory<SlaProfileProvider> {

    public SlaProfileProviderFactory(SlaProfileProvider localProvider, RuntimeConfig runtimeConfig, PeerConnector peerConnector) {
        super(localProvider,runtimeConfig,peerConnector);
    }

    @Override
    protected SlaProfileProvider remoteProvider(PeerConnector peerConnector, String site) {
        return new RemoteSlaProfileProvider(site,peerConnector);
    }
}
