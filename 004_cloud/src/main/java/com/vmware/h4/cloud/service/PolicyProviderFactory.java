/*
 * Passes the injected local provider, runtime config and peer connector to C4ProviderFactory, and
 * supplies a new RemotePolicyProvider for a site whenever the base class requests a remote
 * provider.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;

import org.springframework.stereotype.Service;

@Service
public class PolicyProviderFactory extends C4ProviderFactory<PolicyProvider> {
    public PolicyProviderFactory(PolicyProvider localProvider, RuntimeConfig runtimeConfig, PeerConnector peerConnector) {
        super(localProvider, runtimeConfig, peerConnector);
    }

    @Override
    protected PolicyProvider remoteProvider(PeerConnector peerConnector, String site) {
        return new RemotePolicyProvider(site, peerConnector);
    }
}
