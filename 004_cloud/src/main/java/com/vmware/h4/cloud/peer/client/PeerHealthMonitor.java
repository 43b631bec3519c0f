/*
 * Reacts to the lifecycle of peer connections through IHealthMonitor callbacks. onCreated records
 * the peer's build version, swaps tunnel route groups, pushes full replication info and clears the
 * outgoing error. check polls peer health, detects a reboot by comparing the runtime ID stored per
 * site, and records the error the peer reports. onError stores the outgoing error, and onDisposed
 * drops the per-site runtime ID and version.
 */
package com.vmware.h4.cloud.peer.client;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.model.peer.PeerConnectionHealth;
import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.client.CloudSettings;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.PeerStateRepo;
import com.vmware.h4.cloud.service.PeerReplicationInfoService;
import com.vmware.h4.cloud.tunnel.RouteManager;
import com.vmware.resource.health.IHealthMonitor;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerHealthMonitor implements IHealthMonitor<PeerClient, CloudSettings> {
	private final static Logger log = LoggerFactory.getLogger(PeerHealthMonitor.class);
	protected final RouteManager routeManager;
	protected final PeerReplicationInfoService peerReplicationInfoService;
	protected final PeerStateRepo peerStateRepo;
	protected final PeerRepo peerRepo;
	protected final GenericServerExceptionProvider serverExceptionProvider;
	/**
	 * Supplied by the caller and keyed by site, so the build versions written here can be read
	 * from outside this class.
	 */
	protected final ConcurrentHashMap<String, String> peerVersions;

	/**
	 * Keyed by site; the first check for a site stores the baseline runtime ID that later checks
	 * compare against.
	 */
	protected final ConcurrentHashMap<String, UUID> runtimeIds = new ConcurrentHashMap<>();

	public PeerHealthMonitor(final RouteManager routeManager, final PeerReplicationInfoService peerReplicationInfoService,
							 final PeerStateRepo peerStateRepo,
							 final PeerRepo peerRepo, final GenericServerExceptionProvider serverExceptionProvider,
							 final ConcurrentHashMap<String, String> peerVersions) {
		this.routeManager = routeManager;
		this.peerReplicationInfoService = peerReplicationInfoService;
		this.peerStateRepo = peerStateRepo;
		this.serverExceptionProvider = serverExceptionProvider;
		this.peerRepo = peerRepo;
		this.peerVersions = peerVersions;
	}

	@Override
	public void onCreated(final PeerClient client, final CloudSettings settings) {
		final String buildVersion;
		// about() is called only when ApiVersion.isValidSince("4.4", ...) holds; otherwise
		// buildVersion stays null and peerVersions is not updated.
		if (ApiVersion.isValidSince("4.4", client.apiVersion)) {
			buildVersion = client.about().buildVersion;
			peerVersions.put(settings.site, buildVersion);
		} else {
			buildVersion = null;
		}

		log.debug("Connected to peer {} ({}, {})", settings.site, settings.baseURI, buildVersion);

		//Exchange routes
		try {
			// If there is no local destination group, nothing is sent. If the peer returns null,
			// map yields empty and no remote group is registered.
			routeManager.destinationGroup()
				.map(localGroup -> client.sendRouteGroup(localGroup))
				.ifPresent(remoteGroup -> routeManager.remoteGroup(remoteGroup, peerRepo.publicApiEndpoint(settings.site)));
		} catch (final Exception e) {
			// Each exchange has its own try block, so a route failure does not prevent the
			// replication push below.
			log.warn("Could not exchange tunneling routes with site {}", settings.site, e);
		}

		//Push replication info
		try {
			final PeerReplicationInfo peerReplicationInfo = peerReplicationInfoService.buildFullReplicationInfo(settings.site);
			client.pushStateToPeer(peerReplicationInfo);
		} catch (final Exception e) {
			log.warn("Could not send our replication info to site {}", settings.site, e);
		}

		// Runs after both try blocks whatever their outcome, so a failed exchange still clears the
		// outgoing error.
		peerStateRepo.setOutgoingCommError(settings.site, Optional.empty());
	}

	@Override
	public void onDisposed(final PeerClient resource, final CloudSettings settings) {
		final UUID peerRuntimeId = runtimeIds.remove(settings.site);
		peerVersions.remove(settings.site);
		log.debug("Disconnected from peer {} ({}, {}, runtimeId = {})",
			settings.site, settings.instanceUuid, settings.baseURI, peerRuntimeId);
	}

	@Override
	public void check(final PeerClient resource, final CloudSettings settings) throws IOException {
		log.debug("Checking connection to peer {} @ {}", settings.site, settings.baseURI);

		final PeerConnectionHealth connHealth = resource.peerCheckHealth();
		// put both stores the new ID and returns the old one. Example: the first check stores U1
		// and returns null, so nothing is reported. A later check returning U1 passes, while one
		// returning U2 throws IOException.
		final UUID previousValue = runtimeIds.put(settings.site, connHealth.runtimeId);
		if (previousValue != null && !previousValue.equals(connHealth.runtimeId)) {
			log.info("Detected a reboot for peer: {}. Old id = {}, new id = {}",
				settings.site, previousValue, connHealth.runtimeId);
			throw new IOException("Peer " + settings.site + " has been rebooted");
		}

		if (connHealth.connectionError.isPresent()) {
			log.warn("Peer {} has an issue talking back to us: {}", settings.site, connHealth.connectionError);
		} else {
			log.debug("Peer {} can talk back to us", settings.site);
		}
		// Set on every check, so an empty connectionError clears a previously stored incoming
		// error.
		peerStateRepo.setIncomingCommError(settings.site,
			connHealth.connectionError.toOptional().map(apiError -> serverExceptionProvider.get(apiError)));
	}

	@Override
	public void onError(final PeerClient resource, final CloudSettings settings, final Throwable t) {
		log.debug("Connectivity issue for peer {} ({}, {})",
			settings.site, settings.instanceUuid, settings.baseURI);
		// Throwables that are not Exceptions, such as Errors, are wrapped because the repo stores
		// an Exception.
		final Exception e = ((t instanceof Exception) ? (Exception) t : new RuntimeException(t));
		peerStateRepo.setOutgoingCommError(settings.site, Optional.of(e));
	}
}
