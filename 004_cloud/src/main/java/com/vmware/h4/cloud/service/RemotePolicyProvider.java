/*
 * Implements PolicyProvider for one remote site by forwarding each call through a PeerClient that
 * is acquired for that call and closed by try-with-resources. A NotAuthenticatedException becomes
 * RemoteAuthenticationRequired, and other exceptions pass through unchanged.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.exceptions.RemoteAuthenticationRequired;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RemotePolicyProvider implements PolicyProvider {
    /**
     * Used as the key for peerConnector.acquire on every call; the provider stores no other state.
     */
    private final String site;
    private final PeerConnector peerConnector;

    public RemotePolicyProvider(String site, PeerConnector peerConnector) {
        this.site = site;
        this.peerConnector = peerConnector;
    }

    @Override
    public List<ReplicationPolicyInfo> all() {
        // The catch sits outside the resource block, so an authentication failure raised while
        // acquiring, calling or closing the client is translated.
        try {
            try (PeerClient client = peerConnector.acquire(site)) {
                return client.peer.listPolicies();
            }
        } catch (NotAuthenticatedException e) {
            throw new RemoteAuthenticationRequired();
        }
    }

    @Override
    public ReplicationPolicyInfo get(String policyId) {
        try {
            try (PeerClient client = peerConnector.acquire(site)) {
                return client.peer.getPolicy(policyId);
            }
        } catch (NotAuthenticatedException e) {
            throw new RemoteAuthenticationRequired();
        }
    }

    @Override
    public ReplicationPolicyInfo getAssignedPolicy(String org) {
        try {
            try (PeerClient client = peerConnector.acquire(site)) {
                return client.peer.getAssignedPolicy(org);
            }
        } catch (NotAuthenticatedException e) {
            throw new RemoteAuthenticationRequired();
        }
    }

    @Override
    public Map<String, String> policyMappings(Collection<String> orgs) {
        try {
            try (PeerClient client = peerConnector.acquire(site)) {
                return client.peer.getPolicyMappings(orgs);
            }
        } catch (NotAuthenticatedException e) {
            throw new RemoteAuthenticationRequired();
        }
    }
}
