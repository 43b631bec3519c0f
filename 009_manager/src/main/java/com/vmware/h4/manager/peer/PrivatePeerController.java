/*
 * Serves the /private endpoints that the manager of another cluster calls during pairing, repair,
 * health checks and unpair. The V2V-gated handlers take the caller's peer id from securityHolder
 * rather than from the request, so they read or change only the caller's own record. The onprem
 * pairing and repair handlers are gated by isSiteAllowed instead. Pairing and repair replies carry
 * this site's name, its public management URL and its provider flag, so the caller can record this
 * manager in turn. The delete handler does not remove the peer inline; it returns an ApiTask for
 * an unpair job.
 */
package com.vmware.h4.manager.peer;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.common.annotation.H4RequestMapping;
import com.vmware.h4.common.annotation.RequestMappingVer45Plus;
import com.vmware.h4.common.peer.OnpremPairDetails;
import com.vmware.h4.common.peer.OnpremRepairRequest;
import com.vmware.h4.common.peer.PeerPairDetails;
import com.vmware.h4.common.peer.manager.ManagerPeerInfo;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.SitesNotAllowedException;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.controller.ControllerBase;
import com.vmware.h4.manager.services.DiagnosticsService;
import com.vmware.h4.manager.services.PeerService;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.http.UriHelper;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * This is the API for managers of other clusters
 */

@RestController
public class PrivatePeerController extends ControllerBase {

    @Autowired
    protected PeerRepo peerRepo;

    @Autowired
    protected PeerService peerService;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    /**
     * Holds the authenticated caller; its manager peer details give the peer id that several
     * handlers use as the key for lookups and updates.
     */
    @Autowired
    protected H4SecurityHolder securityHolder;

    @Autowired
    protected RouteManager routeManager;

    @Autowired
    protected DiagnosticsService diagnosticsService;

    @Autowired
    protected TunnelConnector tunnelConnector;

    @Autowired
    protected JobFactory jobFactory;

    @H4RequestMapping(method = RequestMethod.POST, value = "/private/sites/details")
    public PeerPairDetails exchangePeerDetails(@Validated @RequestBody PeerPairDetails request) {
        // Checked first, so a cluster without V2V gets SitesNotAllowedException before the body is
        // parsed further or any peer state is touched.
        checkV2V();

        // check the API
        UriHelper.mkUri(request.mgmtEndpoint);

        // update the peer details
        UUID peerId = securityHolder.getManagerPeerDetails().getPeerId();
        // The record updated is the one for the authenticated caller's peer id, whatever site name
        // the body carries. The remote id the caller sends is stored alongside it.
        peerService.update(peerId, request.site, request.mgmtEndpoint, request.isProviderDeployment,
            request.tunnelCert, request.remoteId);

        // return the details of the peer (us)
        return new PeerPairDetails(
            runtimeConfig.localSite(),
            UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString(),
            runtimeConfig.isProviderDeployment(),
            null,
            peerId
        );
    }

    /**
     * Installs the caller's tunnel routes only when the group's label matches the site name stored
     * for that peer. A peer with no stored site, or with a label that differs, gets
     * PermissionDeniedException, so one peer cannot register routes under another site's name.
     */
    @H4RequestMapping(method = RequestMethod.PUT, value = "/private/tunnel-routes")
    public DestinationGroup remoteGroup(@Validated @RequestBody DestinationGroup group) {
        checkV2V();
        UUID peerId = securityHolder.getManagerPeerDetails().getPeerId();

        ManagerPeerInfo peer = peerRepo.findById(peerId);
        if (peer.site != null && peer.site.equals(group.label)) {
            // The tunnel client is opened per request and closed by try-with-resources once the
            // route manager returns or throws.
            try (TNexusClient tunnel = tunnelConnector.acquire()) {
                return routeManager.remoteGroup(group, peer, tunnel);
            }
        } else {
            throw new PermissionDeniedException();
        }
    }

    @H4RequestMapping(method = RequestMethod.GET, value = "/private/peer-health")
    public PeerConnectionHealth peerConnectionHealth() {
        checkV2V();
        UUID peerId = securityHolder.getManagerPeerDetails().getPeerId();
        // Health is checked for the calling peer only; no id is taken from the request.
        return diagnosticsService.peerCheckHealth(peerId);
    }

    /**
     * The onprem handshake is gated by isSiteAllowed rather than V2V. A fresh random UUID becomes
     * the new peer's id and is returned in the reply. RepairProviderJob later sends that id back
     * as the path id of the repair endpoint.
     */
    @RequestMappingVer45Plus(method = RequestMethod.POST, value = "/private/onprem-details")
    public PeerPairDetails exchangeOnpremPairDetails(@Validated @RequestBody OnpremPairDetails onpremPairRequest) {
        if (!runtimeConfig.isSiteAllowed()) {
            throw new SitesNotAllowedException();
        }
        ManagerPeerInfo peer = peerService.addOnprem(UUID.randomUUID(), onpremPairRequest.site,
                onpremPairRequest.mgmtEndpoint, onpremPairRequest.managerCertThumbprint, onpremPairRequest.description,
                onpremPairRequest.tunnelCert);

        // Unlike the V2V exchange, which sends null, this reply includes the local tunnel
        // certificate so the onprem side can set up its tunnel.
        return new PeerPairDetails(
                runtimeConfig.localSite(),
                UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString(),
                runtimeConfig.isProviderDeployment(),
                runtimeConfig.tunnelCertificate(),
                peer.id
        );
    }

    /**
     * The peer id comes from the path, not from the security context. Site, thumbprint,
     * description and tunnel certificate are replaced; the management endpoint is not part of this
     * update.
     */
    @RequestMappingVer45Plus(method = RequestMethod.PUT, value = "/private/sites/{id}/repair")
    public PeerPairDetails exchangeOnpremRepairDetails(@PathVariable UUID id, @Validated @RequestBody OnpremRepairRequest request) {
        if (!runtimeConfig.isSiteAllowed()) {
            throw new SitesNotAllowedException();
        }
        ManagerPeerInfo peer = peerService.updateOnpremPeer(id, request.site, request.managerCertThumbprint,
                request.description, request.tunnelCert);

        return new PeerPairDetails(
                runtimeConfig.localSite(),
                UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString(),
                runtimeConfig.isProviderDeployment(),
                runtimeConfig.tunnelCertificate(),
                peer.id
        );
    }

    /**
     * Answers 202 with a task, because the unpair runs as a background job.
     */
    @RequestMappingVer45Plus(method = RequestMethod.DELETE, value = "/private/sites/{id}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ApiTask<Void> delete(@PathVariable UUID id) {
        this.checkV2V();
        UUID peerId = securityHolder.getManagerPeerDetails().getPeerId();
        // A peer may only unpair itself: a path id that differs from the authenticated peer id is
        // refused.
        if (!id.equals(peerId)) {
            throw new PermissionDeniedException();
        }
        // Passing false as crossUnpair makes UnpairJob skip cross-unpairing and the call back to
        // the remote side, since the caller is already removing the pairing on its end.
        return jobFactory.unpairJob(id, false);
    }

    private void checkV2V() {
        if (!runtimeConfig.isV2V()) {
            throw new SitesNotAllowedException();
        }
    }
}
