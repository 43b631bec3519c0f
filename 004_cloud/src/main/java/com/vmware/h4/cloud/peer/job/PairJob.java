/*
 * Pairs the local site with a new peer. It records the peer, opens a temporary tunnel if tunneling
 * is on, proves the peer is reachable, exchanges management endpoints and route groups, then
 * cross-pairs, reporting progress from 1 to 99. An authentication rejection ends with a warning
 * that pairing from the other side is needed. Any other failure also becomes a warning. In both
 * cases the temporary group is removed and local routes are reset. The stored peer record is
 * returned either way, so a partly completed pairing is still visible.
 */
package com.vmware.h4.cloud.peer.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.exceptions.RemoteActionRequiredException;
import com.vmware.h4.cloud.client.CloudClient;
import com.vmware.h4.cloud.client.CloudFactory;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.common.peer.NewSiteRequest;
import com.vmware.h4.common.peer.PeerSiteInfo;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.http.UriHelper;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.util.Optional;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PairJob extends BasePairJob implements Job<PeerSiteInfo> {

	private static final Logger log = LoggerFactory.getLogger(PairJob.class);

	/**
	 * Supplies the site, API URL, thumbprint and description read at every step.
	 */
	protected final NewSiteRequest newPeer;

	@Autowired
	protected PeerRepo repo;

	public PairJob(final NewSiteRequest newPeer) {
		this.newPeer = newPeer;
	}

	@Override
	public PeerSiteInfo execute(final JobExecution<PeerSiteInfo> execution) {
		// Rejects pairing the site with itself before anything is stored.
		if (runtimeConfig.isLocalSite(newPeer.site)) {
			log.error("The provided site is the local site!");
			throw new BadUserInput("site", newPeer.site);
		}

		log.debug("Pairing to {}", this.newPeer);
		execution.onProgress(1);
		final PeerSiteInfo peer = peerService.add(newPeer);

		// Stored before any connection attempt, so the public URL persists even when the peer
		// turns out to be unreachable.
		repo.updateApiPublicUrl(newPeer.site, newPeer.apiUrl);

		execution.onProgress(2);

		String temporaryTunnel = temporaryTunnel(this.newPeer.apiUrl);

		execution.onProgress(3);

		// A null password means certificate authentication; temporaryTunnel decides between a
		// direct and a tunneled connection.
		final CloudSettings peerSettings = peerSettings(peer.apiUrl, peer.apiThumbprint, null, peer.site, temporaryTunnel);

		// Acquiring the client is the reachability check, and try-with-resources closes it. A
		// RemoteAuthenticationFailureException thrown here or in the later steps lands in the
		// first catch.
		try (final CloudClient peerClient = peerFactory().acquire(peerSettings)) {
			log.debug("The peer {} is reachable, commencing crossPair.", peer.site);

			finishTunnelingSetup(execution, newPeer, temporaryTunnel);
			execution.onProgress(12);

			crossPairingService.crossPair(execution, newPeer.site);

			execution.onProgress(99);

		} catch (final RemoteAuthenticationFailureException e) {
			log.debug("Pair from the other side is required.");
			execution.onWarning(new RemoteActionRequiredException(peer.site, newPeer.apiUrl), e);
			routeManager.removeTemporaryGroup(temporaryTunnel);
			resetLocalRoutes(execution);
		} catch (final Exception e) {
			log.warn("Unexpected exception while connecting to " + peer.site, e);
			execution.onWarning(e, null);
			routeManager.removeTemporaryGroup(temporaryTunnel);
			resetLocalRoutes(execution);
		}
		// The record is re-read so it includes updates made during tunnel setup, whether or not
		// the pairing finished.
		return peerService.findBySite(this.newPeer.site);
	}

	/**
	 * Exchanges management endpoints and negotiates an API version over one client, then stores
	 * the peer's endpoint. It sends the local destination group through a version-pinned client
	 * and replaces the temporary group with the peer's group. Does nothing when tunneling is
	 * disabled.
	 */
	protected void finishTunnelingSetup(final JobExecution<PeerSiteInfo> execution, final NewSiteRequest peer, final String temporaryTunnel) {
		if (!runtimeConfig.isTunnelingEnabled()) {
			return;
		}

		final CloudSettings adminSettings = peerSettings(peer.apiUrl, peer.apiThumbprint, null, peer.site, temporaryTunnel);

		final String apiVersion;
		try (PeerClient peerClient = peerFactory().acquire(adminSettings)) {

			// Sends this site's public management address and port as a URL string and receives
			// the peer's endpoint in return.
			final String peerPublicMgmtEndpoint = peerClient.exchangeMgmtEndpoints(UriHelper.mkUrl(runtimeConfig.getMgmtPublicAddress(), runtimeConfig.getMgmtPublicPort()).toString());

			// The version is negotiated from the one the peer reports in its health check; it must
			// be known before the second client is built.
			apiVersion = ApiVersion.negotiateVersion(peerClient.peerCheckHealth().apiVersion);
			execution.onProgress(8);

			this.peerService.update(peer.site, peer.description, peerPublicMgmtEndpoint, peer.apiUrl, peer.apiThumbprint);
			execution.onProgress(9);
		}

		// Clients from this factory talk to the peer using the negotiated API version
		final CloudFactory cloudFactory = new CloudFactory() {
			@Override
			protected CloudClient mkClient(CloudSettings settings, CloseableHttpClient httpClient, CookieStore cookieStore) {
				return super.mkClient(settings, httpClient, cookieStore).withApiVersion(apiVersion);
			}
		};

		final DestinationGroup remoteGroup;
		try (CloudClient peerClient = cloudFactory.acquire(adminSettings)) {
			// Fails when no local destination group exists; otherwise the group the peer returns
			// is kept for the routing step below.
			remoteGroup = routeManager
					.destinationGroup()
					.map(localGroup -> PeerClient.sendRouteGroup(peerClient, localGroup))
					.orElseThrow(() -> new RuntimeException("routeManager::destinationGroup() returned nothing"));
		}
		execution.onProgress(10);

		// The temporary group is dropped only after the permanent group has been obtained, and the
		// new group is bound to the peer's API URI.
		routeManager.removeTemporaryGroup(temporaryTunnel);
		routeManager.remoteGroup(remoteGroup, Optional.of(UriHelper.mkUri(this.newPeer.apiUrl)));
		execution.onProgress(11);
	}

	@Override
	public WorkflowInfo getWorkflowInfo() {
		// Workflow named "pair", keyed by the new peer's site.
		return new WorkflowInfo("pair", "site", newPeer.site, newPeer.site);
	}
}
