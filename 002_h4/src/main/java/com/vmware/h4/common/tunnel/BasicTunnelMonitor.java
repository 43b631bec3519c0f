/*
 * Health monitor that detects tunnel restarts by comparing runtime ids. onCreated records the id
 * returned by checkHealth, keyed by base URI, and onDisposed removes it. Each check fetches a
 * fresh id and throws when it differs from the recorded one. The ConcurrentHashMap is shared by
 * all of these callbacks.
 */
package com.vmware.h4.common.tunnel;

import com.vmware.resource.health.IHealthMonitor;
import com.vmware.rest.client.RestSettings;
import com.vmware.tnexus.client.TNexusClient;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicTunnelMonitor implements IHealthMonitor<TNexusClient, RestSettings> {
    private static final Logger log = LoggerFactory.getLogger(BasicTunnelMonitor.class);

    protected final TunnelSettingsProvider tunnelSettingsProvider;
    /**
     * Holds the last known runtime id for each tunnel base URI. An entry is put in onCreated and
     * removed in onDisposed.
     */
    protected final Map<URI,UUID> runtimeIds = new ConcurrentHashMap<>();

    public BasicTunnelMonitor(TunnelSettingsProvider tunnelSettingsProvider) {
        this.tunnelSettingsProvider = tunnelSettingsProvider;
    }

    @Override
	public void onCreated(TNexusClient client, RestSettings settings) {
		UUID runtimeId = client.checkHealth();
		log.debug("Connected to tunnel {}, runtimeId = {}", settings.baseURI, runtimeId);
        runtimeIds.put(settings.baseURI, runtimeId);
	}

    @Override
	public void onDisposed(TNexusClient client, RestSettings settings) {
		log.debug("Disconnected from tunnel {}", settings.baseURI);
        runtimeIds.remove(settings.baseURI);
	}

    @Override
	public void check(TNexusClient client, RestSettings settings) {
		log.debug("Checking health for tunnel {}", settings.baseURI);
		UUID newRuntimeId = client.checkHealth();
		UUID oldRuntimeId = runtimeIds.get(settings.baseURI);
		// If nothing was recorded for this URI, oldRuntimeId is null, so the tunnel is also
		// reported as rebooted.
		if (!newRuntimeId.equals(oldRuntimeId)) {
			log.info("The tunnel at {} was rebooted. Old id = {}, new id = {}", settings.baseURI, oldRuntimeId, newRuntimeId);
			// Throwing is how the reboot is signalled, so the check fails for this client.
			throw new RuntimeException("The local tunnel has been rebooted: " + settings.baseURI);
		}
	}

	/**
	 * Errors are only logged; the recorded runtime id is kept.
	 */
	@Override
	public void onError(TNexusClient client, RestSettings settings, Throwable t) {
		log.debug("Communication error for tunnel {}", settings.baseURI);
	}
}
