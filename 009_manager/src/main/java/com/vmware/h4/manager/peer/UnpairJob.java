/*
 * Runs the removal of a paired peer as a job. It rejects the local site's own id and requires a
 * read-write admin when both sides are provider deployments. When crossUnpair is set, it first
 * cross-unpairs and may ask the remote manager to drop this site's registration. It then deletes
 * the peer locally, closes the pooled connection and, as a best effort, resets local tunnel
 * routes, reporting progress at 50 and 90.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.job.SuspendableJob;
import com.vmware.h4.manager.peer.client.ManagerPeerClient;
import com.vmware.h4.manager.peer.client.ManagerPeerConnector;
import com.vmware.h4.manager.services.PeerService;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.tnexus.client.TNexusClient;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UnpairJob extends SuspendableJob implements Job<Void> {
    private static final Logger log = LoggerFactory.getLogger(UnpairJob.class);

    @Autowired
    protected PeerRepo peerRepo;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected PeerService peerService;
    @Autowired
    protected ManagerPeerConnector managerPeerConnector;
    @Autowired
    protected RouteManager routeManager;
    @Autowired
    protected CrossPairingService crossPairingService;
    @Autowired
    protected TunnelConnector tunnelConnector;
    @Autowired
    protected H4SecurityHolder securityHolder;

    private final UUID id;
    /**
     * When false, both crossUnPair and the remote deletePeerInternal call are skipped;
     * PrivatePeerController.delete passes false.
     */
    private final boolean crossUnpair;

    public UnpairJob(UUID id, boolean crossUnpair) {
        this.id = id;
        this.crossUnpair = crossUnpair;
    }

    @Override
    public Void execute(JobExecution<Void> jobExecution) {
        log.info("Unpairing with: {}, crossunpair: {}", id, crossUnpair);

        // Unpairing the local site itself is rejected as bad input before any lookup.
        if (runtimeConfig.isLocalSite(id)) {
            log.error("The provided site is the local site!");
            throw new BadUserInput("id", id.toString());
        }

        ManagerPeerInfo peerInfo = peerRepo.findById(id);
        if (runtimeConfig.isProviderDeployment() && peerInfo.isProviderDeployment && !securityHolder.isReadWriteAdmin()) {
            throw new PermissionDeniedException();
        }

        if (crossUnpair) {
            crossPairingService.crossUnPair(jobExecution, id);

            // Attempt to unpair from the other side
            if (!runtimeConfig.isProviderDeployment() && StringUtils.isNotBlank(peerInfo.peerTunnelCert)) {
                // The remote delete uses the stored remote id, meaning the id under which the
                // other manager knows this pairing, not the local id.
                UUID remoteId = peerRepo.findRemoteIdById(peerInfo.id);
                try (ManagerPeerClient peer = managerPeerConnector.acquire(peerInfo)) {
                    peer.deletePeerInternal(remoteId);
                } catch (Exception ex) { // Catch all.
                    log.warn("Couldn't remove our registration from {}", peerInfo, ex);
                }
            }

        }

        Optional<ManagerPeerInfo> managerPeerInfo = peerService.delete(id);
        jobExecution.onProgress(50);
        // The pooled connection is closed only when the delete returned a record with a non-blank
        // API URL; an empty result skips this step.
        if (managerPeerInfo.isPresent() && StringUtils.isNotBlank(managerPeerInfo.get().apiUrl)) {
            // To release connection from connection pool.
            managerPeerConnector.closePeerConnection(jobExecution, managerPeerInfo.get());
        }
        jobExecution.onProgress(90);

        // Attempt, but don't fail the job if it isn't successful.
        resetLocalRoutes(jobExecution);

        return null;
    }

    /**
     * Does nothing when tunneling is disabled. Any failure becomes a job warning instead of an
     * exception, so the unpair still completes.
     */
    protected void resetLocalRoutes(JobExecution<Void> execution) {
        try {
            if (runtimeConfig.isTunnelingEnabled()) {
                try (TNexusClient tunnel = tunnelConnector.acquire()) {
                    routeManager.resetLocalRoutes(tunnel);
                }
            }
        } catch (Exception ex) {
            log.warn("Could not reconfigure local tunneling routes", ex);
            execution.onWarning(ex, null);
        }
    }


    @Override
    public WorkflowInfo getWorkflowInfo() {
        return new WorkflowInfo("unpair", "site", id.toString(), null);
    }
}
