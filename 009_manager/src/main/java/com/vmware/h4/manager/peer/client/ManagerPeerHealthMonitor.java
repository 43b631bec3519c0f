/*
 * Health callbacks for cached peer clients that keep the peer state repository up to date.
 * onCreated swaps tunnel routes with the new peer and clears the outgoing error. check reads peer
 * health, flags a reboot when the peer's runtime id changes, and records the error the peer
 * reports about reaching us. onError records the outgoing error, and onDisposed drops the
 * remembered runtime id. runtimeIds holds the state shared across these calls, keyed by peer id.
 */
package com.vmware.h4.manager.peer.client;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.manager.peer.PeerConnectionHealth;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.resource.health.IHealthMonitor;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.tnexus.client.model.DestinationGroup;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerPeerHealthMonitor implements IHealthMonitor<ManagerPeerClient,
        ManagerPeerSettings> {
  private static final Logger log = LoggerFactory.getLogger(ManagerPeerHealthMonitor.class);
  protected final RouteManager routeManager;
  protected final PeerStateRepo managerStateRepo;
  protected final PeerRepo peerRepo;
  protected final GenericServerExceptionProvider serverExceptionProvider;
  protected final TunnelConnector tunnelConnector;
  /**
   * Peer id to the last runtime id seen in a health check; an entry exists only between the first
   * check and disposal.
   */
  protected final ConcurrentHashMap<UUID, UUID> runtimeIds = new ConcurrentHashMap<>();

  public ManagerPeerHealthMonitor(RouteManager routeManager,
                                  PeerStateRepo managerStateRepo,
                                  PeerRepo peerRepo,
                                  GenericServerExceptionProvider serverExceptionProvider, TunnelConnector tunnelConnector) {
    this.routeManager = routeManager;
    this.managerStateRepo = managerStateRepo;
    this.peerRepo = peerRepo;
    this.serverExceptionProvider = serverExceptionProvider;
    this.tunnelConnector = tunnelConnector;
  }

  @Override
  public void onCreated(ManagerPeerClient resource,
                        ManagerPeerSettings settings) {
    log.debug("Connected to peer {} ({}, {})",
            settings.publicApiAddress,
            settings.id,
            settings.site);
    try {
      // Sends our destination group, gets the peer's group back and passes it to the route manager
      // along with the stored peer record and a tunnel client, which try-with-resources closes
      // afterwards.
      DestinationGroup remoteGroup = resource.exchangeRoutes(routeManager.destinationGroup());
      try (TNexusClient tunnel = tunnelConnector.acquire()) {
        routeManager.remoteGroup(remoteGroup, peerRepo.findById(settings.id), tunnel);
      }
    } catch (Exception e) {
      // A failed route exchange is only logged, so the connection still counts as created.
      log.warn("Could not exchange tunneling routes with site {} ({}. {})",
              settings.publicApiAddress,
              settings.id,
              settings.site,
              e);
    }
    // The outgoing error is cleared even when the route exchange failed.
    managerStateRepo.setOutgoingCommError(settings.id, Optional.empty());
  }

  @Override
  public void onDisposed(ManagerPeerClient resource,
                         ManagerPeerSettings settings) {
    // Removing the id means the first check after a reconnect sets a new baseline instead of being
    // reported as a reboot.
    final UUID peerRuntimeId = runtimeIds.remove(settings.id);
    log.debug("Disconnected from peer {} ({}, {}, runtimeId = {})",
            settings.publicApiAddress,
            settings.id,
            settings.site,
            peerRuntimeId);
  }

  @Override
  public void check(ManagerPeerClient resource,
                    ManagerPeerSettings settings) throws Exception {
    log.debug("Checking connection to peer {} ({}, {})",
            settings.publicApiAddress,
            settings.id,
            settings.site);

    final PeerConnectionHealth health = resource.peerCheckHealth();
    // put returns the previous id. With no previous id the new one becomes the baseline; A then A
    // passes, but A then B throws.
    final UUID previousValue = runtimeIds.put(settings.id, health.runtimeId);
    if (previousValue != null && !previousValue.equals(health.runtimeId)) {
      log.info("Detected a reboot for manager peer: {}. Old id = {}, new id = {}",
              settings.baseURI, previousValue, health.runtimeId);
      // The map already holds the new id, so a later check against the same connection compares
      // with B.
      throw new IOException("Peer " + settings.baseURI + " has been rebooted");
    }

    if (health.connectionError.isPresent()) {
      log.warn("Peer {} ({}, {}) has an issue talking back to us: {}",
              settings.publicApiAddress,
              settings.id,
              settings.site,
              health.connectionError);
    } else {
      log.debug("Peer {} ({}, {}) can talk back to us",
              settings.publicApiAddress,
              settings.id,
              settings.site);
    }
    // An API error reported by the peer becomes a server exception through the provider, and an
    // empty value clears the incoming error.
    managerStateRepo.setIncomingCommError(
            settings.id,
            health.connectionError
                    .toOptional()
                    .map(apiError -> serverExceptionProvider.get(apiError)));
  }

  @Override
  public void onError(ManagerPeerClient resource, ManagerPeerSettings settings, Throwable t) {
    log.debug("Connectivity issue for peer {} ({}, {})",
            settings.publicApiAddress,
            settings.id,
            settings.site);

    // The repository takes an Exception, so any other Throwable is wrapped in a RuntimeException
    // first.
    final Exception e = t instanceof Exception ? (Exception) t : new RuntimeException(t);
    managerStateRepo.setOutgoingCommError(settings.id, Optional.of(e));
  }
}
