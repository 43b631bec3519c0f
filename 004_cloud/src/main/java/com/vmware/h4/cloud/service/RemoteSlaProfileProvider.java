/*
 * Fetches SLA profiles from a peer site, so a caller holding a SlaProfileProvider runs the same
 * four queries against the remote site. Every method acquires a PeerClient for the fixed site and
 * makes one peer call. It closes the client through try-with-resources and turns
 * NotAuthenticatedException into RemoteAuthenticationRequired.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.RemoteAuthenticationRequired;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;

import java.util.List;
import java.util.Map;

public class RemoteSlaProfileProvider implements SlaProfileProvider {

    /**
     * Peer site that every call is sent to; it is set once in the constructor.
     */
    private final String site;
    private final PeerConnector peerConnector;

    public RemoteSlaProfileProvider(String site, PeerConnector peerConnector) {
        this.site = site;
        this.peerConnector = peerConnector;
    }

    @Override
    public List<SlaProfile> all() {
        try (PeerClient client = peerConnector.acquire(site)) {
            return client.peer.listSlaProfiles();
        } catch (NotAuthenticatedException e) {
            // Callers see RemoteAuthenticationRequired instead of the peer's
            // NotAuthenticatedException; other exceptions propagate unchanged.
            throw new RemoteAuthenticationRequired();
        }
    }

    @Override
    public SlaProfile get(String profileId) {
        try (PeerClient client = peerConnector.acquire(site)) {
            return client.peer.getSlaProfile(profileId);
        } catch (NotAuthenticatedException e) {
            throw new RemoteAuthenticationRequired();
        }
    }

    @Override
    public List<SlaProfile> getAssigned(String org) {
        try (PeerClient client = peerConnector.acquire(site)) {
            return client.peer.listAssignedSlaProfiles(org);
        } catch (NotAuthenticatedException e) {
            throw new RemoteAuthenticationRequired();
        }
    }

    @Override
    public Map<String, List<SlaProfile>> getBulkAssigned(List<String> orgs) {
        // The whole org list goes to the peer in a single call, and the result comes back as a map
        // keyed by string.
        try (PeerClient client = peerConnector.acquire(site)) {
            return client.peer.listBulkAssignedSlaProfiles(orgs);
        } catch (NotAuthenticatedException e) {
            throw new RemoteAuthenticationRequired();
        }
    }
}
