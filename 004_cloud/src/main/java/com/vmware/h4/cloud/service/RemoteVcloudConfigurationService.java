/*
 * Reads vCloud endpoint configuration and site-association info from a peer site. Each call
 * acquires a PeerClient for the configured site and closes it afterwards.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.cloud.api.model.vcloud.VcloudEndpointConfiguration;
import com.vmware.h4.cloud.api.model.vcloud.VcloudSiteAssociationInfo;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.security.C4SecurityHolder;

public class RemoteVcloudConfigurationService implements VcloudConfigurationProvider {

    protected final String site;
    protected final PeerConnector peerConnector;
    protected final C4SecurityHolder securityHolder;

    public RemoteVcloudConfigurationService(String site, PeerConnector peerConnector, C4SecurityHolder securityHolder) {
        this.site = site;
        this.peerConnector = peerConnector;
        this.securityHolder = securityHolder;
    }

    @Override
    public VcloudEndpointConfiguration getEndpointConfig() {

        // Callers that are themselves peers are refused before any connection to the site is
        // opened.
        if (securityHolder.isPeer()) throw new PermissionDeniedException();

        // No exception is translated here, so any failure from acquiring the client or from the
        // call reaches the caller as is.
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.getEndpointConfig();
        }
    }

    @Override
    public VcloudSiteAssociationInfo getSiteAssociationInfo() {
        try (PeerClient peer = peerConnector.acquire(site)) {
            return peer.peer.vcdSiteAssociationInfo();
        } catch (PermissionDeniedException e) {
            // A PermissionDeniedException from the peer is reported as
            // UnsupportedOperationException; other exceptions propagate unchanged.
            throw new UnsupportedOperationException();
        }
    }
}
