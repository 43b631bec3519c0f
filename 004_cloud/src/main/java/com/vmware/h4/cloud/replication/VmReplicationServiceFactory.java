/*
 * Supplies the VmReplicationService for a site by extending C4ProviderFactory, which receives the
 * local provider, runtime config and peer connector in the constructor. This subclass only decides
 * how a non-local site is served.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.provider.C4ProviderFactory;
import com.vmware.h4.cloud.security.C4SecurityHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmReplicationServiceFactory extends C4ProviderFactory<VmReplicationService> {

    @Autowired
    protected C4SecurityHolder securityHolder;

    @Autowired
    protected VcSiteRepo vcSiteRepo;

    public VmReplicationServiceFactory(VmReplicationService localProvider, RuntimeConfig runtimeConfig,
            PeerConnector peerConnector) {
        super(localProvider, runtimeConfig, peerConnector);
    }

    @Override
    protected VmReplicationService remoteProvider(PeerConnector peerConnector, String site) {
        // A site found in vcSiteRepo gets the local provider even on this remote path. Any other
        // site gets a new RemoteVmReplicationProvider bound to the peer connector and site name
        // each time this method is called.
        return vcSiteRepo.exists(site)? localProvider : new RemoteVmReplicationProvider(peerConnector, site);
    }
}
