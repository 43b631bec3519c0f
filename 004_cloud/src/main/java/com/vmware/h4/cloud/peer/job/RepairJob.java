/*
 * Re-establishes pairing with an existing peer whose URL or thumbprint changed. It resets local
 * routes, evicts the cached connection and stores the new peer details. It then repeats the
 * reachability check, tunnel exchange and cross pairing as in first-time pairing. An
 * authentication rejection gives a warning that repair is needed on the other side. Unlike
 * pairing, any other failure is rethrown after cleanup, and errors during cleanup are only logged.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.cloud.api.exceptions.RemoteActionRequiredException;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.client.CloudTaskPoller;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.common.peer.UpdateSiteRequest;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.http.UriHelper;
import com.vmware.resource.CachedResourceFactory;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RepairJob extends BasePairJob implements Job<PeerSiteInfo> {

    private static final Logger log = LoggerFactory.getLogger(RepairJob.class);
    private static final CloudTaskPoller taskPoller = new CloudTaskPoller();

    protected final String site;
    protected final UpdateSiteRequest request;

    /**
     * A cache of peer clients kept apart from peerFactory(), which builds an uncached factory.
     * closePeerConnection evicts this site's entry from here.
     */
    @Autowired
    protected CachedResourceFactory<PeerClient, CloudSettings> peerFactory;

    public RepairJob(final String site, final UpdateSiteRequest request) {
        this.site = site;
        this.request = request;
    }

    @Override
    public PeerSiteInfo execute(final JobExecution<PeerSiteInfo> execution) {
        log.debug("Repairing to {} {}", this.site, request);
        execution.onProgress(1);

        // Routes are reset and the old connection closed before the record is updated, because
        // closePeerConnection derives settings from the stored record.
        resetLocalRoutes(execution);
        execution.onProgress(5);

        closePeerConnection(execution);
        execution.onProgress(10);

        // The request's API URL also fills the management endpoint argument here; with tunneling
        // on, finishTunnelingSetup later stores the exchanged endpoint in its place.
        final PeerSiteInfo peer = this.peerService.update(this.site, this.request.description, this.request.apiUrl, request.apiUrl, request.apiThumbprint);
        final String temporaryTunnel = temporaryTunnel(request.apiUrl);
        execution.onProgress(11);

        final CloudSettings peerSettings = peerSettings(peer.apiUrl, peer.apiThumbprint, null, peer.site, temporaryTunnel);
        // Acquiring the client proves the peer is reachable with the new URL and thumbprint.
        try (final CloudClient peerClient = peerFactory().acquire(peerSettings)) {
            log.debug("The peer {} is reachable, commencing crossRepair.", peer.site);

            finishTunnelingSetup(execution, temporaryTunnel);
            execution.onProgress(30);

            crossPairingService.crossPair(execution, this.site);
            execution.onProgress(99);

        } catch (final RemoteAuthenticationFailureException e) {
            log.debug("Repair from the other side is required.");
            execution.onWarning(new RemoteActionRequiredException(peer.site, this.request.apiUrl), e);
            routeManager.removeTemporaryGroup(temporaryTunnel);
            resetLocalRoutes(execution);

        } catch (final Exception e) {
            // Cleanup runs in its own try so that a cleanup failure cannot replace the original
            // exception, which is rethrown below.
            try {
                routeManager.removeTemporaryGroup(temporaryTunnel);
                resetLocalRoutes(execution);
            } catch (final Exception e1) {
                log.warn("Unable to reset the local tunneling routes", e1);
            }
            throw e;
        }

        return peerService.findBySite(this.site);
    }

    /**
     * Same exchange as in pairing, but every remote call uses one client with no pinned API
     * version. Progress moves from 15 to 40. Does nothing when tunneling is disabled.
     */
    protected void finishTunnelingSetup(final JobExecution<PeerSiteInfo> execution, final String temporaryTunnel) {
        if (!runtimeConfig.isTunnelingEnabled()) {
            return;
        }

        final CloudSettings peerSettings = peerSettings(request.apiUrl, request.apiThumbprint, null, site, temporaryTunnel);

        final DestinationGroup remoteGroup;
        try (final PeerClient peerClient = peerFactory().acquire(peerSettings)) {

            execution.onProgress(15);
            final String peerPublicMgmtEndpoint = peerClient.exchangeMgmtEndpoints(UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString());
            execution.onProgress(20);

            // Overwrites the management endpoint stored at the start of the repair with the one
            // the peer returned.
            peerService.update(this.site, request.description, peerPublicMgmtEndpoint, request.apiUrl, request.apiThumbprint);

            remoteGroup = routeManager
                          .destinationGroup()
                          .map(localGroup -> PeerClient.sendRouteGroup(peerClient, localGroup))
                          .orElseThrow(() -> new RuntimeException("routeManager::destinationGroup() returned nothing"));
            execution.onProgress(30);
        }

        // The temporary group is removed only once the peer's group has been received.
        routeManager.removeTemporaryGroup(temporaryTunnel);
        routeManager.remoteGroup(remoteGroup, Optional.of(UriHelper.mkUri(request.apiUrl)));
        execution.onProgress(40);
        log.info("Repair tunnel exchange successful!");
    }

    // Keeps trying to evict the cached peer client until a connection is actually closed
    protected void closePeerConnection(final JobExecution<PeerSiteInfo> execution) {
        // Up to 600 attempts 100 ms apart, about 60 seconds. touch() reports activity while
        // waiting. An IllegalStateException counts as already disconnected. An interrupt stops the
        // job. Other exceptions are logged and retried at once, without the pause.
        for (int i = 0; i < 600; ++i) {
            // Settings are rebuilt from the stored record on every attempt. If all 600 attempts
            // end without a break, the loop simply finishes and the repair continues with no
            // error.
            final CloudSettings peerSettings = peerConnector.toSettings(peerService.findBySite(site));
            try {
                // A non-null result means a cached client was removed; null means nothing was
                // evicted yet, so the loop waits and tries again.
                if (peerFactory.evict(peerSettings) != null) {
                    log.debug("Successfully closed connection to site {}", site);
                    break;
                } else {
                    Thread.currentThread().sleep(100);
                    execution.touch();
                }
            } catch (final IllegalStateException e) {
                log.debug("Site {} already disconnected", site);
                break;
            } catch (final InterruptedException e) {
                // The interrupt flag is restored before wrapping, so code further up can still see
                // that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while closing connection to site " + site, e);
            } catch (final Exception e) {
                log.warn("Could not disconnect site " + site, e);
            }
        }
    }

    @Override
    public WorkflowInfo getWorkflowInfo() {
        // Workflow named "repair", keyed by the site being repaired.
        return new WorkflowInfo("repair", "site", site, site);
    }
}
