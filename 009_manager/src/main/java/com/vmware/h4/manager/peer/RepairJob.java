/*
 * Runs a repair of an existing peer pairing as a tracked job, reporting progress from 1 to 12. It
 * checks admin rights, clears local tunnel routes and drops the pooled peer connection. It then
 * saves the new endpoint, thumbprint and description and reconnects through a temporary tunnel
 * group to exchange routes again. If the exchange does not finish, the finally block removes the
 * temporary group and resets local routes. After a successful exchange it cross-pairs and returns
 * the peer record as re-read from the repository.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.exceptions.common.RemotePairRequiredException;
import com.vmware.h4.exceptions.common.SiteNotFoundException;
import com.vmware.h4.exceptions.common.SitesNotAllowedException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerFactory;
import com.vmware.h4.manager.peer.client.ManagerPeerSettings;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairJob extends BasePairJob implements Job<ManagerPeerInfo> {
    private static final Logger log = LoggerFactory.getLogger(RepairJob.class);

    /**
     * Local id of the peer record being repaired.
     */
    private final UUID id;

    public RepairJob(UUID id, UpdateSiteRequest request) {
        super(request);
        this.id = id;
    }

    @Override
    public ManagerPeerInfo execute(JobExecution<ManagerPeerInfo> jobExecution) {
        log.info("Repairing site {} with {}", id, peerRequest);
        jobExecution.onProgress(1);

        ManagerPeerInfo managerPeerInfo = peerRepo.findById(id);
        // Repairing a pairing where both sides are provider deployments needs a read-write admin.
        if (runtimeConfig.isProviderDeployment() && managerPeerInfo.isProviderDeployment &&
                !securityHolder.isReadWriteAdmin()) {
            throw new PermissionDeniedException();
        }

        // Before anything else, reset local tunnel routes
        if (runtimeConfig.isTunnelingEnabled()) {
            try (TNexusClient tunnel = tunnelConnector.acquire()) {
                routeManager.resetLocalRoutes(tunnel);
            }
        }
        // Closing the existing connection makes the route exchange below open a new one, which is
        // then validated against the updated thumbprint and URL.
        jobExecution.onProgress(5);
        // force a close of the peer connection. so that when we try to exchange the routes lower
        // we will reconnect to the peer and properly handle the validation
        managerPeerConnector.closePeerConnection(jobExecution, managerPeerInfo);
        jobExecution.onProgress(10);

        // will update the peer and reconnect using a temporary group perhaps?
        ManagerPeerInfo peerInfo = peerRepo.update(id, peerRequest.description,
            peerRequest.apiUrl, peerRequest.apiThumbprint).orElseThrow(() -> new SiteNotFoundException(id.toString()));

        // The same temporary group name is removed on success and on failure, so none is left
        // behind.
        String temporaryTunnel = temporaryTunnel(peerRequest.apiUrl);

        jobExecution.onProgress(11);

        ManagerPeerSettings peerSettings = peerSettings(peerRequest.apiThumbprint, temporaryTunnel);

        boolean exchangedRoutes = false;
        try (ManagerPeerClient peer = new ManagerPeerFactory(peerRepo).acquire(peerSettings)) {
            checkPairingAllowed(peer);

            // Order matters. The temporary group is removed only after the remote side has
            // returned its group, and exchangedRoutes is set only after the remote group has been
            // installed.
            DestinationGroup remoteGroup = peer.exchangeRoutes(routeManager.destinationGroup());
            routeManager.removeTemporaryGroup(temporaryTunnel);
            try (TNexusClient tunnel = tunnelConnector.acquire()) {
                routeManager.remoteGroup(remoteGroup, peerInfo, tunnel);
            }
            exchangedRoutes = true;
        } catch (RemoteAuthenticationFailureException ex) {
            log.debug("Repair from the other side is required.");
            jobExecution.onWarning(new RemotePairRequiredException(peerRequest.apiUrl), null);
            return peerInfo;
        } catch (SitesNotAllowedException ex) {
            log.debug("Repair not allowed to {}.", peerRequest);
            throw ex;
        } catch (Exception ex) {
            log.warn("Unexpected exception while connecting to " + peerRequest, ex);
            throw new RuntimeException(ex);
        } finally {
            if (!exchangedRoutes) {
                routeManager.removeTemporaryGroup(temporaryTunnel);
                if (runtimeConfig.isTunnelingEnabled()) {
                    try (TNexusClient tunnel = tunnelConnector.acquire()) {
                        this.routeManager.resetLocalRoutes(tunnel);
                    }
                }
            }
        }
        jobExecution.onProgress(12);

        // Runs only after a successful route exchange. The peer is then re-read so the result
        // reflects what cross-pairing changed.
        crossPairingService.crossPair(jobExecution, id);
        return peerRepo.findById(id);
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("repair", "site", id.toString(), peerRequest.apiUrl);
    }

}
