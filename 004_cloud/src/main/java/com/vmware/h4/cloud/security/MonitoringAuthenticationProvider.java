/*
 * Authenticates replication monitoring requests by client certificate. The certificate is sent
 * over an admin manager connection to look up the replicator that owns it, and the org is taken
 * from that replicator's owner name. The result is a client certificate token whose principal is
 * the replicator's site and whose only authority is peer monitoring. A failure at any of these
 * steps ends in an authentication error.
 */
package com.vmware.h4.cloud.security;

import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationToken;
import com.vmware.spring.security.creds.token.ReplicationMonitoringToken;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class MonitoringAuthenticationProvider extends C4AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(MonitoringAuthenticationProvider.class);

    @Autowired
    protected ManagerConnector managerConnector;

    @Override
    public boolean supports(Class<?> authentication) {
        // Only ReplicationMonitoringToken and its subclasses reach authenticate, so the cast there
        // holds.
        return ReplicationMonitoringToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        ReplicationMonitoringToken token = (ReplicationMonitoringToken) authentication;
        // A request without a certificate is rejected before any manager call is made.
        if (token.certificate == null) {
            throw new BadCredentialsException("Missing client certificate");
        }

        ReplicatorInfo replicatorInfo;

        // try-with-resources closes the manager client after the lookup, and any lookup failure
        // becomes NotAuthenticatedException.
        try (ManagerClient mgr = this.managerConnector.acquireAdmin()) {
            replicatorInfo = mgr.replicatorDetails(token.certificate);
        } catch (Exception e) {
            throw new NotAuthenticatedException();
        }

        String org;
        try {
            // The org is the owner text before the first @, so tenant1@siteA gives tenant1.
            org = replicatorInfo.owner.split("@")[0]; // replicatorInfo.owner might be null
        } catch (Exception e) {
            log.error("Could not extract owner org name from {}", replicatorInfo, e);
            throw new NotAuthenticatedException();
        }

        // The replicator's site names the peer, the derived org is stored in the peer details, and
        // the client certificate is kept on the returned token.
        return new ClientCertAuthenticationToken<>(
                replicatorInfo.site,
                new PeerUserDetails(replicatorInfo.site, null, null, null, null,
                        org,
                        null),
                C4SecurityConst.AUTHORITIES_PEER_MONITORING,
                (X509Certificate) token.certificate
        );
    }
}
