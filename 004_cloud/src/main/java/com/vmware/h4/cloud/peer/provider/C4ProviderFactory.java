/*
 * Generic base for provider factories built from a local provider, the runtime configuration and a
 * PeerConnector; all three go straight to ProviderFactory.
 */
package com.vmware.h4.cloud.peer.provider;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.common.peer.ProviderFactory;

public abstract class C4ProviderFactory<T> extends ProviderFactory<T, PeerConnector> {
    public C4ProviderFactory(T localProvider, RuntimeConfig runtimeConfig, PeerConnector peerConnector) {
        super(localProvider, runtimeConfig, peerConnector);
    }
}
