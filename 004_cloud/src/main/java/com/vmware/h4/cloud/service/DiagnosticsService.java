/*
 * Reports this cloud service's identity and health: about information, the reply to a peer health
 * check, and connectivity probes for tunnels, the database, the manager and vCloud. Each probe
 * returns null on success and, on failure, an ApiError converted from the caught exception, so
 * callers can collect results without handling exceptions.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.cloud.api.model.peer.PeerConnectionHealth;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.peer.PeerStateRepo;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.vcloud.VcloudConnector;
import com.vmware.h4.common.api.AboutInfo;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.ServiceType;
import com.vmware.h4.common.api.config.TunnelConnectivity;
import com.vmware.h4.common.diagnostics.BaseDiagnosticsService;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.version.ProductVersion;
import com.vmware.http.UriHelper;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.vcloud.client.VcloudClient;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticsService extends BaseDiagnosticsService {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticsService.class);
    
    public static final String PRODUCT_NAME = "VMware Cloud Director Availability Cloud Service";
    
    @Autowired
    protected RuntimeConfig runtimeConfig;
    
    @Autowired
    protected VcloudConnector vcdConnector;
    
    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected VappReplicationRepo vappReplicationRepo;

    @Autowired
    protected PeerStateRepo peerStateRepo;

    @Autowired
    protected TunnelConnector tunnelConnector;

    
    /**
     * Combines the instance UUID from the runtime config with the product version and build
     * timestamp.
     */
    public AboutInfo aboutInfo() {
        return new AboutInfo(ServiceType.CLOUD, PRODUCT_NAME, 
                runtimeConfig.instanceUuid().toString(), ProductVersion.FULL_VERSION, ProductVersion.BUILD_TIMESTAMP);
    }
    
    public PeerConnectionHealth peerCheckHealth(String remoteSiteUuid) {
        // The stored incoming error for the remote site is reset to empty, while the outgoing
        // error reported below is read unchanged from the peer state.
        peerStateRepo.setIncomingCommError(remoteSiteUuid, Optional.empty());
        
        return new PeerConnectionHealth(
                runtimeConfig.getRuntimeId(),
                new ApiOptional<>(peerStateRepo.getState(remoteSiteUuid).outgoingCommError),
                runtimeConfig.localSite(),
                "application/vnd.vmware.h4-v4.7+json;charset=UTF-8",
                UriHelper.mkUrl(runtimeConfig.getApiPublicAddress(), runtimeConfig.getApiPublicPort()).toString()
        );
    }

    public List<TunnelConnectivity> checkTunnelConnectivity() {
        // With tunnelling disabled, no endpoint is contacted and an empty list is returned.
        if (!runtimeConfig.isTunnelingEnabled()) {
            return Collections.emptyList();
        }

        // Runs the health check against every tunnel endpoint; a successful result maps to a null
        // error, a failed one to its converted error.
        var results = tunnelConnector.forAll(TNexusClient::checkHealth);

        return results.stream()
                .map(result -> new TunnelConnectivity(result.endpoint, result.success ? null : convertToApiError(result.error)))
                .collect(Collectors.toList());
    }
    
    public ApiError checkDbConnectivity() {
        try {
            // Looks up a random id only to run a query; the result is ignored and only a thrown
            // exception counts as failure.
            vappReplicationRepo.findById(UUID.randomUUID().toString());
            return null;
        } catch (Exception e) {
            log.debug("Unable to connect to the database", e);
            return convertToApiError(e);    
        }
    }

    public ApiError checkManagerConnectivity() {
        try (ManagerClient mgr = managerConnector.acquireAdmin()) {
            // The about call is just a round trip; failures to acquire the client are caught too,
            // since acquisition is inside the try.
            mgr.about();
            return null;
        } catch (Exception e) {
            log.debug("Unable to connect to the manager", e);
            return convertToApiError(e);    
        }
    }
    
    public ApiError checkVcdConnectivity() {
        try (VcloudClient vcd = vcdConnector.acquireAdmin()) {
            // Reading the system settings proves the admin session and the API are reachable; the
            // returned value is discarded.
            vcd.getSystemSettings();
            return null;
        } catch (Exception e) {
            log.debug("Unable to connect to the VCD", e);
            return convertToApiError(e);    
        }
    }

}
