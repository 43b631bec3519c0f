/*
 * Picks which VappReplicationService serves a site. The local implementation also serves any site
 * registered as a vCenter site, and any other remote site gets a new RemoteVappReplicationProvider
 * bound to that site through the peer connector.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VappReplicationServiceFactory extends C4ProviderFactory<VappReplicationService>{

    /**
     * Field injection sets this only after the constructor runs, so it must not be used during
     * construction.
     */
    @Autowired
    protected VcSiteRepo vcSiteRepo;

    public VappReplicationServiceFactory(VappReplicationService localProvider, RuntimeConfig runtimeConfig, PeerConnector peerConnector) {
        super(localProvider, runtimeConfig, peerConnector);
    }

    @Override
    protected VappReplicationService remoteProvider(PeerConnector peerConnector, String site) {
        // vCenter sites are handled by the local provider, not through a remote peer call.
        return vcSiteRepo.exists(site) ?
                localProvider : new RemoteVappReplicationProvider(peerConnector, site);
    }
}
