/*
 * Monitors the health of manager clients and records the results in the peer state repository.
 * When a client is created it syncs manager state and DM replications, then clears the outgoing
 * error. Each check calls the manager's health endpoint, clears the outgoing error, stores the
 * manager's view of its link back to us as the incoming error, and detects a reboot by comparing
 * the runtime id with the last one seen. runtimeIds links check, which stores each manager's
 * latest id, with onDisposed, which drops it. onError stores whatever it is given as the outgoing
 * error.
 */
package com.vmware.h4.replicator.services;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.manager.api.diagnostics.ManagerConnectionHealth;
import com.vmware.h4.manager.client.ManagerSettings;
import com.vmware.h4.replicator.h4dm.DmReplicationsSynchronizer;
import com.vmware.resource.health.IHealthMonitor;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerHealthChecker implements IHealthMonitor<ManagerPeerClient, ManagerSettings> {

    private static final Logger log = LoggerFactory.getLogger(ManagerHealthChecker.class);

    /**
     * Maps each manager id to the last runtime id it reported. An entry appears at the first
     * successful check and is removed on dispose, so a new connection never compares against an
     * old one.
     */
    protected final ConcurrentHashMap<UUID, UUID> runtimeIds = new ConcurrentHashMap<>();

    protected final PeerStateRepo managerStateRepo;
    protected final GenericServerExceptionProvider serverExceptionProvider;
    protected final LwdSettingsRepo lwdSettingsRepo;
    protected final ManagerStateSynchronizer managerStateSynchronizer;
    protected final DmReplicationsSynchronizer dmReplicationsSynchronizer;

    public ManagerHealthChecker(
        PeerStateRepo managerStateRepo,
        GenericServerExceptionProvider serverExceptionProvider,
        LwdSettingsRepo lwdSettingsRepo,
        ManagerStateSynchronizer managerStateSynchronizer,
        DmReplicationsSynchronizer dmReplicationsSynchronizer)
    {
        this.managerStateRepo = managerStateRepo;
        this.serverExceptionProvider = serverExceptionProvider;
        this.lwdSettingsRepo = lwdSettingsRepo;
        this.managerStateSynchronizer = managerStateSynchronizer;
        this.dmReplicationsSynchronizer = dmReplicationsSynchronizer;
    }

    @Override
    public void onCreated(ManagerPeerClient client, ManagerSettings settings) {
        log.debug("Connected to manager {} ({})", settings.id, settings.baseURI);
        // Both syncs run before the outgoing error is cleared, so if either throws, the old error
        // stays recorded.
        managerStateSynchronizer.sync(client, settings.id);
        dmReplicationsSynchronizer.sync(client, settings.id);
        managerStateRepo.setOutgoingCommError(settings.id, Optional.empty());
    }

    @Override
    public void onDisposed(ManagerPeerClient resource, ManagerSettings settings) {
        UUID managerRuntimeId = runtimeIds.remove(settings.id);
        log.debug("Disconnected from manager {} @ {} | runtimeId = {}",
                settings.id, settings.baseURI, managerRuntimeId);
    }

    @Override
    public void check(ManagerPeerClient client, ManagerSettings settings) throws Exception {
        ManagerConnectionHealth connHealth = client.getConnectionHealth();

        // Any reply from the health endpoint proves that we can reach the manager, so the outgoing
        // error is cleared even if a reboot is detected below.
        managerStateRepo.setOutgoingCommError(settings.id, Optional.empty());

        // put returns the previous id. On the first check it is null, so no reboot is reported. If
        // a later check returns a different id, the check fails with an IOException, but the new
        // id is already stored, so the next check with that same id passes.
        UUID previousValue = runtimeIds.put(settings.id, connHealth.runtimeId);

        if (previousValue != null && !previousValue.equals(connHealth.runtimeId)) {
            log.info("Detected a reboot for manager: {}", settings.id);
            throw new IOException("Manager " + settings.id + " has been rebooted");
        }

        if (connHealth.connectionError.isPresent()) {
            log.warn("Manager {} has an issue talking back to us: {}",
                    settings.id,
                    connHealth.connectionError);
        } else {
            log.debug("Manager {} can talk back to us:", settings.id);
        }

        // An empty connection error clears the incoming error; a present one is converted to a
        // server exception before it is stored.
        managerStateRepo.setIncomingCommError(
            settings.id,
            connHealth.connectionError
                .toOptional()
                .map(apiError -> serverExceptionProvider.get(apiError)));
    }

    @Override
    public void onError(ManagerPeerClient resource, ManagerSettings settings, Throwable t) {
        log.warn("Connectivity issue for manager: " + settings.id, t);

        // A Throwable that is not an Exception, such as an Error, is wrapped in a RuntimeException
        // because the repository stores Exceptions.
        Exception e = t instanceof Exception ? (Exception) t : new RuntimeException(t);
        managerStateRepo.setOutgoingCommError(settings.id, Optional.of(e));
    }
}
