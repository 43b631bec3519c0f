/*
 * Reads an edge gateway's L2 VPN session from a paired cloud through a CloudClient obtained from
 * CloudConnector. getMonitoringSession first logs in through MonitoringSessionService to get a
 * monitoring api key and logs out after the read. getSession uses the caller's cloud auth and does
 * not log out. Both resolve the cloud through CloudRepo, so an unknown cloud id ends in
 * CloudNotFoundException.
 */
package com.vmware.h4.replicator.services.onprem;

import com.vmware.h4.cloud.api.model.vcloud.L2VpnSession;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.replicator.api.vcloud.CloudDetails;
import com.vmware.h4.replicator.api.vcloud.MonitoringSession;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("onprem")
public class L2VpnCloudSessionService {
    private static final Logger log = LoggerFactory.getLogger(L2VpnCloudSessionService.class);
    @Autowired
    protected CloudRepo cloudRepo;
    @Autowired
    protected CloudConnector cloudConnector;
    @Autowired
    protected MonitoringSessionService monitoringSessionService;

    public L2VpnSession getMonitoringSession(UUID cloudId, String edgeGatewayId, String sessionId) {
        CloudDetails cloud = cloudRepo.getById(cloudId);
        log.debug("Reading monitoring L2 VPN session from {} at {}", cloud.id, cloud.apiUrl);
        MonitoringSession monitoringSession = monitoringSessionService.monitoringSession(cloud.id);
        // The client is closed even when the read throws. Logout is attempted in that case too.
        try (CloudClient client = cloudConnector.acquire(cloud, monitoringSession.apiKey)) {
            L2VpnSession session;
            try {
                // edgeGatewayId must be a UUID string, or UUID.fromString throws
                // IllegalArgumentException; logout still runs in that case.
                session = client.getL2VpnSession(UUID.fromString(edgeGatewayId), sessionId);
            } finally {
                try {
                    // A failed logout is only logged, so it does not replace the session already
                    // read or the read's own exception.
                    client.logout();
                } catch (Exception e) {
                    log.warn("Could not close monitoring session to " + cloud, e);
                }
            }
            return session;
        }
    }

    public L2VpnSession getSession(UUID cloudId, String cloudAuth, String edgeGatewayId, String sessionId) {
        CloudDetails cloud = cloudRepo.getById(cloudId);
        log.debug("Reading L2 VPN session from {} at {}", cloud.id, cloud.apiUrl);
        try (CloudClient client = cloudConnector.acquire(cloud, cloudAuth)) {
            // The auth comes from the caller, so only the client is closed here and no logout is
            // sent.
            return client.getL2VpnSession(UUID.fromString(edgeGatewayId), sessionId);
        }
    }

}
