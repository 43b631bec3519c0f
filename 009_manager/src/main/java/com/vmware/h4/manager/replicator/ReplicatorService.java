/*
 * Registers, pairs and removes replicators for this manager, and takes in the state reports that
 * paired replicators send back. A replicator record is first stored with a random pairing cookie.
 * It is then paired in one step, where this manager registers itself with the replicator using
 * root and SSO credentials, or later through pairReplicator, which fills in the replicator's URL
 * and thumbprint by matching the cookie. A failed one-step pairing is undone by deleting the
 * record or clearing its cookie. State reports are keyed by the caller's principal, read as the
 * reporting replicator's UUID, then filtered, stored and passed on to listeners.
 */
package com.vmware.h4.manager.replicator;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.api.AdminAllowFromInfo;
import com.vmware.h4.common.api.ConfigureLsRequest;
import com.vmware.h4.common.api.ConfigureLsResponse;
import com.vmware.h4.common.api.SsoCredentials;
import com.vmware.h4.common.diagnostics.SupportBundleRepo;
import com.vmware.h4.common.peer.PeerState;
import com.vmware.h4.common.repo.LwdSettingsRepo;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.common.util.SiteNameValidator;
import com.vmware.h4.exceptions.common.InvalidCredentialsException;
import com.vmware.h4.exceptions.common.NotAuthenticatedException;
import com.vmware.h4.exceptions.common.RemoteAuthenticationFailureException;
import com.vmware.h4.manager.api.ConfigureReplicatorLsRequest;
import com.vmware.h4.manager.api.NewReplicatorRequest;
import com.vmware.h4.manager.api.RemoteReplicatorDetails;
import com.vmware.h4.manager.api.ReplicatorConnectionSettings;
import com.vmware.h4.manager.api.UpdateReplicatorRequest;
import com.vmware.h4.manager.api.exceptions.BadClientCertificateException;
import com.vmware.h4.manager.api.exceptions.LookupServiceMismatchException;
import com.vmware.h4.manager.api.exceptions.MissingClientCertificateException;
import com.vmware.h4.manager.api.exceptions.ReplicatorHasActiveReplicationsException;
import com.vmware.h4.manager.api.exceptions.ReplicatorNotFoundException;
import com.vmware.h4.manager.api.exceptions.SiteNameNotConfiguredException;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.model.ReplicatorRepository;
import com.vmware.h4.manager.replication.sync.SyncManager;
import com.vmware.h4.manager.repo.DestinationStateRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.repo.RpoViolationPeriodRepo;
import com.vmware.h4.manager.repo.SourceStateRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.h4.manager.services.tunnel.RouteManager;
import com.vmware.h4.replicator.api.AdditionalManagerRequest;
import com.vmware.h4.replicator.api.ManagerDetails;
import com.vmware.h4.replicator.api.exceptions.ReplicatorHasReplicationsException;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.monitoring.VmConfigInfo;
import com.vmware.h4.replicator.api.replication.ReplicatorSync;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplication;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceReplication;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.h4.replicator.client.ReplicatorFactory;
import com.vmware.h4.replicator.client.ReplicatorSettings;
import com.vmware.h4.version.ProductVersion;
import com.vmware.http.UriHelper;
import com.vmware.rest.client.security.CustomTrustManager;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.creds.ApplianceCredentialsAuthenticator;
import com.vmware.subprocess.Subprocess;
import com.vmware.task.rest.client.TaskMonitorService;
import com.vmware.tnexus.client.TNexusClient;
import com.vmware.util.HashUtil;
import com.vmware.va.certificate.X509CertDetails;
import com.vmware.va.security.RootPasswordExpired;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.naming.InvalidNameException;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

/**
 * Services related to replicator registration and management.
 */
@Service
public class ReplicatorService {

    private static final Logger log = LoggerFactory.getLogger(ReplicatorService.class);

    @Autowired
    protected HashUtil hashUtil;

    @Autowired
    protected ReplicatorRepo replicatorRepo;

    @Autowired
    protected ReplicatorRepository replicatorRepository;

    @Autowired
    protected LwdSettingsRepo lwdSettingsRepo;

    @Autowired
    protected ReplicationRepo replicationRepo;

    /**
     * Holds per-replicator communication errors and connection health; pairing clears the errors
     * and removal drops the health entry.
     */
    @Autowired
    @Qualifier("replicatorStateRepo")
    protected PeerStateRepo stateRepo;

    @Autowired
    protected DestinationStateRepo destinationStateRepo;

    /**
     * Spring injects every InstanceListener bean here; onDestinationStateReceived calls each one
     * in turn.
     */
    @Autowired
    protected InstanceListener[] instanceListeners;

    /**
     * Every SourceStateListener bean; onSourceStateReceived calls each one in turn.
     */
    @Autowired
    protected SourceStateListener[] sourceStateListeners;

    @Autowired
    protected SourceStateRepo sourceStateRepo;

    @Autowired
    protected H4SecurityHolder securityHolder;

    @Autowired
    protected RandomUtil randomUtil;

    @Autowired
    protected TaskMonitorService taskMonitorService;

    @Autowired
    protected ReplicatorConnector replicatorConnector;

    @Autowired
    protected SupportBundleRepo supportBundleRepo;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected SourceMonitorEnabler sourceMonitorEnabler;

    @Autowired
    protected SyncManager syncManager;

    /**
     * This manager's own client certificate; its parsed details supply the thumbprint sent to
     * replicators during pairing.
     */
    @Autowired
    protected X509Certificate clientCert;

    @Autowired
    protected SiteNameValidator siteNameValidator;

    @Autowired
    protected RpoViolationPeriodRepo rpoViolationPeriodRepo;

    @Autowired
    protected TunnelConnector tunnelConnector;

    @Autowired
    protected RouteManager routeManager;

    /**
     * Filled once at startup from clientCert; performSingleStepPairing reads thumbPrint from it
     * when building ManagerDetails.
     */
    private X509CertDetails certDetails;


    /**
     * Runs after injection, so clientCert is already set when it is parsed.
     */
    @PostConstruct
    private void setCertDetails() {

        try {
            certDetails = X509CertDetails.fromX509Certificate(clientCert);
        }
        catch (CertificateEncodingException | InvalidNameException e) {
            // Parsing errors are only logged, so certDetails stays unset and startup continues.
            log.error("Error parsing manager certificate", e);
        }
    }


    /**
     * Issues a fresh pairing cookie for an existing replicator, so the old cookie no longer
     * matches the stored record. If connection details are supplied, it also re-registers this
     * manager in one step.
     */
    public ReplicatorInfo resetPairingCookie(UUID replicatorId,
            UpdateReplicatorRequest request) {
        log.info("{} is attempting to change the pairing cookie of replicator {}",
                securityHolder.getPrincipal(),
                replicatorId);

        // The description is written before the record is loaded, so the returned info already
        // carries the new description.
        if (request != null && request.description != null) {
            replicatorRepo.updateDescription(replicatorId, request.description);
        }

        ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);

        String cookie = randomUtil.randomString();
        // Only the stored row is changed; the returned entity id is what single-step pairing later
        // uses to update the API version and re-read the record.
        int entityId = replicatorRepo.update(replicator, r -> r.withPairingCookie(cookie));
        log.debug("Pairing cookie for {} was reset", replicator);
        // Brings the in-memory copy in line with the stored cookie so that the cookie sent to the
        // replicator matches the database.
        replicator = replicator.withPairingCookie(cookie);

        // When connection details are supplied, re-register the manager with the replicator right away
        if (request != null && request.details != null) {
            SsoCredentials ssoCredentials = getSsoCredentials(replicator.id, request.details);
            ReplicatorSettings settings = toSettings(request.details, replicator);
            // alreadyPaired is true here, so a failed attempt clears the cookie but keeps the
            // existing record instead of deleting it.
            return performSingleStepPairing(entityId,
                    replicator.site,
                    ssoCredentials.ssoUser,
                    ssoCredentials.ssoPassword,
                    settings,
                    replicator,
                    true, true);
        }

        return replicator;
    }

    /**
     * Only replicators of the local site are accepted; a replicator from another site is reported
     * as not found, the same as a missing one.
     */
    public void additionalManagerForReplicator(UUID replicatorId, AdditionalManagerRequest request) {
        log.debug("Attempting to add an additional manager {} to replicator {}", request, replicatorId);
        ReplicatorInfo replicator = replicatorRepo.findByInstanceId(replicatorId)
                .filter(r -> r.site.equals(runtimeConfig.localSite()))
                .orElseThrow(() -> new ReplicatorNotFoundException(replicatorId));
        // The client comes from the shared connector and is closed by try-with-resources after the
        // single call.
        try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
            client.additionalManager(request);
        }
    }

    public void removeManagerForReplicator(UUID replicatorId, UUID managerId) {
        log.debug("Attempting to remove manager {} from replicator {}", managerId, replicatorId);
        ReplicatorInfo replicator = replicatorRepo.findByInstanceId(replicatorId)
                .filter(r -> r.site.equals(runtimeConfig.localSite()))
                .orElseThrow(() -> new ReplicatorNotFoundException(replicatorId));
        try (ReplicatorClient client = replicatorConnector.acquire(replicator)) {
            client.removeManager(managerId, false);
        }
    }

    /**
     * Creates a replicator record. Without connection details it stops there, and the replicator
     * must pair later with the returned cookie. With details, it pairs in one step right away.
     */
    public ReplicatorInfo addReplicator(NewReplicatorRequest request) {
        boolean singleStepPair = request.details != null;
        // This check runs before anything is stored, so a refused one-step request leaves no
        // record behind.
        if (singleStepPair && !runtimeConfig.isLocalSiteConfigured()) {
            log.error("Attempt to do one-step pairing without site name being configured.");
            throw new SiteNameNotConfiguredException();
        }

        // The site name is validated before any database write.
        siteNameValidator.validateSiteName(request.site);

        log.debug("Registering replicator {}", request.sanitize());

        // The API URL and thumbprint are left null because the replicator supplies them when it
        // pairs; the random string becomes the pairing cookie.
        ReplicatorInfo replicator = new ReplicatorInfo(request.replicatorId,
                request.owner,
                request.site,
                request.description,
                null,
                null,
                randomUtil.randomString(),
                new PeerState(null, null),
                false,
                null,
                null,
                null);
        // The record must exist before pairing, because performSingleStepPairing updates it by
        // entity id and removes it by cookie on failure.
        int entityId = replicatorRepo.add(replicator);

        if (!singleStepPair) {
            return replicator;
        }

        SsoCredentials ssoCredentials = getSsoCredentials(replicator.id, request.details);
        ReplicatorSettings replicatorSettings = toSettings(request.details, replicator);
        // alreadyPaired is false, so any failure deletes this new half-paired record.
        return performSingleStepPairing(entityId,
                request.site,
                ssoCredentials.ssoUser,
                ssoCredentials.ssoPassword,
                replicatorSettings,
                replicator,
                false, true);
    }

    /**
     * Registers this manager with a replicator over a direct REST connection. It stores the
     * replicator's API version, checks the lookup service in V2V mode, and sends ManagerDetails.
     * On failure it rolls back the record and rethrows. On success it re-reads the record and,
     * with tunneling, also resets routes and clears communication errors.
     */
    private ReplicatorInfo performSingleStepPairing(int entityId,
            String site,
            String ssoUser,
            String ssoPassword,
            ReplicatorSettings replicatorSettings,
            ReplicatorInfo replicator,
            boolean alreadyPaired, boolean updateApiVersion) {
        log.info("Performing single-step pairing with {}", replicator);
        // A replicator on the local site is given the internal management address and port; a
        // replicator on any other site gets the public ones.
        String host = runtimeConfig.isLocalSite(site) ? runtimeConfig.getMgmtAddress()
                : runtimeConfig.getMgmtPublicAddress();
        Integer port = runtimeConfig.isLocalSite(site) ? runtimeConfig.getMgmtPort()
                : runtimeConfig.getMgmtPublicPort();
        ReplicatorFactory restFactory = new ReplicatorFactory();
        boolean success = false;
        // A new factory is used instead of the connector because the replicator is not usable
        // through the connector until registration has finished.
        try (ReplicatorClient client = restFactory.acquire(replicatorSettings)) {
            // The version the replicator reports is normalized before it is stored against the
            // entity id.
            if (updateApiVersion)
                replicatorRepo.updateApiVersion(entityId, ApiVersion.normalizeVersion(client.apiVersion));

            if (runtimeConfig.isV2V()) {
                String replicatorLs = client.getLookupServiceUrl();
                // A blank lookup service URL counts as a mismatch. The comparison ignores case, so
                // two URLs that differ only in letter case are accepted.
                if (StringUtils.isBlank(replicatorLs) ||
                        !replicatorLs.equalsIgnoreCase(runtimeConfig.lsGateway().getLsUrl())) {
                    log.error(
                            "Replicator's ({}) lookup service {} is not the same as manager's lookup service {}",
                            replicatorSettings.baseURI,
                            replicatorLs,
                            runtimeConfig.lsGateway().getLsUrl());
                    // A new record is removed right away by its cookie. The finally block below
                    // still runs its own clean-up, because success is still false when the
                    // exception is thrown.
                    if (!alreadyPaired) {
                        try {
                            replicatorRepo.removeByPairingCookie(replicator.owner, false,
                                    replicator.pairingCookie, replicator.site);
                        }
                        catch (Exception e) {
                            log.warn("Failed to clean-up the replicator from our database", e);
                        }
                    }
                    throw new LookupServiceMismatchException(replicatorSettings.baseURI.toString());
                }
            }

            // The cookie sent here is the one stored on the record, which ties this registration
            // to that row.
            ManagerDetails managerDetails = new ManagerDetails(UriHelper.mkUrl(host, port.intValue()).toString(),
                    certDetails.thumbPrint,
                    replicator.pairingCookie,
                    ssoUser,
                    ssoPassword);
            log.debug("Attempting to register ourself with {}", managerDetails);
            client.register(managerDetails);

            // Set only after register returns, so any exception thrown earlier in the try leaves
            // it false and triggers the rollback in finally.
            success = true;
            log.info("The pairing was successful!");
        }
        catch (NotAuthenticatedException e) {
            // An authentication failure from the replicator becomes InvalidCredentialsException;
            // other exceptions pass through unchanged after the clean-up.
            throw new InvalidCredentialsException();
        }
        finally {
            // Rollback depends on the kind of record. An existing pairing keeps its row and only
            // loses its cookie, while a new record is deleted. Errors during rollback are only
            // logged, so they never replace the original exception.
            if (!success) {
                if (alreadyPaired) {
                    try {
                        replicatorRepo.update(replicator, r -> r.withPairingCookie(null));
                    }
                    catch (Exception e2) {
                        log.warn("Could not unset pairing cookie for replicator", e2);
                    }
                }
                else {
                    try {
                        removeHalfPairedReplicator(replicator.pairingCookie);
                    }
                    catch (Exception e2) {
                        log.warn("Could not remove half-paired replicator", e2);
                    }
                }
            }
        }

        if (!runtimeConfig.isTunnelingEnabled()) {
            // The record is re-read so that the caller sees what pairing stored, such as the API
            // version.
            return replicatorRepo.findByEntityId(entityId);
        }

        ReplicatorInfo newReplicator = replicatorRepo.findByEntityId(entityId);
        try (TNexusClient tunnel = tunnelConnector.acquire()) {
            // after pairing the replicator, reset the local routes
            routeManager.resetLocalRoutes(tunnel);

            // The admin-session rule is changed only for V2V replicators on the local site;
            // replicators on other sites keep their current rules.
            if (runtimeConfig.isV2V() && runtimeConfig.isLocalSite(newReplicator.site)) {
                // the paired replicator is local: allow admin sessions from all sources only if the
                // tunnel is the manager's local one, otherwise clear the rule set
                String replicatorRule = tunnel.about().instanceId.equals(runtimeConfig.getLocalTunnelInstanceId()) ?
                        SourceIpAuthorizer.ALLOW_ALL_RULE.rawAddress()
                        : "";
                log.debug("Updating replicator {} rule set for authorizing admin sessions to {}",
                        newReplicator.id,
                        replicatorRule);
                // By this point the replicator is registered, so the regular connector can reach
                // it.
                try (ReplicatorClient rtr = replicatorConnector.acquire(newReplicator)) {
                    rtr.setAdminAllowFrom(new AdminAllowFromInfo(replicatorRule));
                }
            }
        }

        // Stale communication errors from earlier attempts are cleared. This happens only on the
        // tunneling path, since the non-tunneling path has already returned.
        stateRepo.setOutgoingCommError(newReplicator.id, Optional.empty());
        stateRepo.setIncomingCommError(newReplicator.id, Optional.empty());
        return newReplicator;
    }

    /**
     * Builds connection settings from the user's API URL and thumbprint. It drops the client
     * certificate and logs in as root with the supplied password instead.
     */
    private ReplicatorSettings toSettings(RemoteReplicatorDetails details, ReplicatorInfo replicator) {
        return replicatorConnector.toSettings(replicator.withApi(details.apiUrl, details.apiThumbprint))
                .withClientCertificate(null)
                .withAuthenticator(new ApplianceCredentialsAuthenticator("root", details.rootPassword));
    }

    /**
     * Completes two-step pairing when a replicator calls in with its TLS client certificates and
     * the pairing cookie. The record is found by that cookie and gets the instance id, API URL and
     * certificate thumbprint.
     */
    public ReplicatorInfo pairReplicator(X509Certificate[] certs,
            String pairingCookie,
            UUID instanceId,
            String apiUrl,
            String publicApiUrl,
            LwdSettings lwdSettings) {

        if (certs == null || certs.length == 0) {
            log.warn("Client certificate not found");
            throw new MissingClientCertificateException();
        }

        String replicatorThumbprint;
        try {
            // The stored thumbprint is the SHA-256 hash of the encoded first certificate in the
            // chain.
            replicatorThumbprint = hashUtil.sha256(certs[0].getEncoded());
        }
        catch (CertificateEncodingException e) {
            log.warn("Could not decode client certificate: {}", certs[0]);
            throw new BadClientCertificateException();
        }

        // Chooses the URL to store. If a record with this cookie belongs to another site, the
        // public URL is kept; for a local-site record, or when no record matches, apiUrl is kept.
        String replicatorApiUrl = replicatorRepository.findByPairingCookie(pairingCookie)
                .filter(r -> !r.getSite().equals(runtimeConfig.localSite()))
                .map(r -> publicApiUrl)
                .orElse(apiUrl);

        ReplicatorInfo replicator = new ReplicatorInfo(instanceId,
                null,
                null,
                null,
                replicatorApiUrl,
                replicatorThumbprint,
                pairingCookie,
                null,
                false,
                null,
                null,
                null);

        // The lookup is by pairing cookie; the stored record that is returned supplies the id used
        // for the LWD settings below.
        replicator = replicatorRepo.updateByPairingCookie(replicator);

        onLwdSettingsReceived(replicator.id, lwdSettings);
        return replicator;
    }

    /**
     * Removes a replicator owned by the caller, or any replicator when the caller is a read-write
     * admin. This manager first tries to deregister itself from the replicator, then deletes the
     * record and its monitoring, cached connection and health data.
     */
    public void removeReplicator(UUID replicatorId) {
        log.debug("Removing replicator {}", replicatorId);
        Optional<ReplicatorInfo> replicator = replicatorRepo.findByOwnerAndId(
                securityHolder.getPrincipal(),
                securityHolder.isReadWriteAdmin(),
                replicatorId);
        if (!replicator.isPresent()) {
            log.warn("{} is trying to remove replicator with id {} which is either missing or not owned by it",
                    securityHolder.getPrincipal(),
                    replicatorId);
            throw new ReplicatorNotFoundException(replicatorId);
        }

        // Deregistration happens before the delete. A replicator that still has replications stops
        // the whole removal, while any other failure, such as an unreachable replicator, is logged
        // and the removal goes on.
        try (ReplicatorClient rtr = replicatorConnector.acquire(replicator.get())) {
            rtr.removeManager(runtimeConfig.instanceUuid(), true);
        }
        catch (ReplicatorHasReplicationsException e) {
            throw new ReplicatorHasActiveReplicationsException(replicatorId.toString());
        }
        catch (Exception e) {
            log.warn("Failed to remove ourself from the replicator " + replicatorId, e);
        }

        try {
            // The site is taken from the calling manager peer when one is present; otherwise it is
            // null.
            String site = securityHolder.getManagerPeerDetailsOptional()
                    .map(p -> p.getSite())
                    .orElse(null);
            int removed = replicatorRepo.removeByInstanceId(securityHolder.getPrincipal(),
                    securityHolder.isReadWriteAdmin(),
                    replicatorId,
                    site);
            // Zero deleted rows means the record disappeared or is not owned by the caller after
            // the lookup above.
            if (removed == 0) {
                throw new ReplicatorNotFoundException(replicatorId);
            }
            // Monitoring, the cached connection and the health data are cleaned up only after the
            // row has been deleted.
            taskMonitorService.stopMonitor(replicatorId.toString());
            replicatorConnector.evict(replicator.get());
            stateRepo.removePeerConnectionHealth(replicatorId);
            log.debug("User {} removed replicator {}", securityHolder.getPrincipal(), replicatorId);
        }
        catch (EmptyResultDataAccessException e) {
            throw new ReplicatorNotFoundException(replicatorId);
        }
        catch (DataIntegrityViolationException e) {
            throw new ReplicatorHasActiveReplicationsException(replicatorId.toString());
        }
    }

    /**
     * Deletes a record that is still identified by its cookie, using the same owner, admin and
     * site scoping as removeReplicator.
     */
    public void removeHalfPairedReplicator(String pairingCookie) {
        log.debug("Attempting to remove the half-paired replicator (cookie={})",
                pairingCookie);
        String site = securityHolder.getManagerPeerDetailsOptional()
                .map(p -> p.getSite())
                .orElse(null);
        int removedEntityCount = replicatorRepo.removeByPairingCookie(securityHolder.getPrincipal(),
                securityHolder.isReadWriteAdmin(),
                pairingCookie,
                site);
        // A missing cookie and a record the caller does not own both give
        // PermissionDeniedException.
        if (removedEntityCount == 0) {
            throw new PermissionDeniedException();
        }
        log.debug("The half-paired replicator was successfully removed!");
    }

    /**
     * Stores a replicator's LWD settings and may pass them on to the replicators it shares
     * replications with.
     */
    public void onLwdSettingsReceived(UUID replicatorId, LwdSettings settings) {
        // Null settings are tolerated; pairing calls this with whatever settings the replicator
        // sent.
        if (settings == null) {
            log.warn("The replicator {} failed to send its LwdSettings", replicatorId);
            return;
        }
        // Settings that name a different replicator are rejected, so one replicator cannot store
        // settings for another.
        if (!replicatorId.equals(settings.replicatorId)) {
            throw new IllegalArgumentException("Invalid LwdSettings from replicator " + replicatorId + ": " +
                    settings);
        }

        // Peers are notified only when put returns false.
        if (!lwdSettingsRepo.put(replicatorId, settings)) {
            // Peers are the sources of replications that land on this replicator, plus the
            // destinations of replications that start from it. The set keeps each peer once even
            // when it appears on both sides.
            Set<UUID> affectedPeers = replicationRepo.findByDestinationReplicator(replicatorId)
                    .stream()
                    .map((replication) -> replication.settings.sourceLocation.replicatorId)
                    .collect(Collectors.toSet());

            affectedPeers.addAll(replicationRepo.findBySourceReplicator(replicatorId)
                    .stream()
                    .map((replication) -> replication.settings.destinationLocation.replicatorId)
                    .collect(Collectors.toSet()));

            Set<UUID> offlineAffectedPeers = replicatorRepo.findOfflineReplicators()
                    .stream()
                    .filter(r -> affectedPeers.contains(r.id))
                    .map(r -> r.id)
                    .collect(Collectors.toSet());
            // removeAll returns true only when at least one offline peer was taken out, so the log
            // line is written only in that case.
            if (affectedPeers.removeAll(offlineAffectedPeers)) {
                log.debug("Skipping offline replicators: {}", offlineAffectedPeers);
            }

            // Each peer is notified on its own; a failure is logged at debug level and does not
            // stop the remaining notifications.
            for (UUID peerId : affectedPeers) {
                try (ReplicatorClient client = replicatorConnector.acquire(replicatorRepo
                        .getByInstanceId(peerId))) {
                    client.peerLwdSettingsChanged(settings);
                    log.debug("Successfully notified replicator {} about the new lwd settings",
                            peerId);
                }
                catch (Exception e) {
                    log.debug("Unable to notify replicator {} for the new lwd settings",
                            peerId);
                }
            }
        }
    }

    /**
     * Handles destination states from the calling replicator. It drops states for replications it
     * is not the destination of, stores the rest, and passes new instances, prune states and RPO
     * violations on.
     */
    public void onDestinationStateReceived(List<DestinationReplicationState> states) {
        final List<String> replicationIdList =
                replicationRepo.findReplicationIdsByDestReplicatorInstanceId(currentOwner());

        // The list becomes a set so that checking each incoming state is a hash lookup.
        final Set<String> replicationIds = new HashSet<>(replicationIdList);

        List<DestinationReplicationState> filteredStates = new ArrayList<>();
        for (DestinationReplicationState item : states) {
            if (!replicationIds.contains(item.id)) {
                log.warn("Received state {} from replicator {}, but that replicator IS NOT the " +
                        "destination replicator for a replication with id {}",
                        item, currentOwner(), item.id);
                continue;
            }
            filteredStates.add(item);
        }

        // The repository returns only the states that describe new instances, and only those are
        // sent to listeners.
        List<DestinationReplicationState> newInstances = destinationStateRepo.update(
                currentOwner(), filteredStates);

        if (!newInstances.isEmpty()) {
            // Each listener is called in its own try block, so one failing listener does not keep
            // the others from being called.
            for (InstanceListener listener : instanceListeners) {
                try {
                    listener.onNewInstances(newInstances);
                }
                catch (Exception e) {
                    log.error("Failed to send new instances to listener", e);
                }
            }
        }

        // Source monitoring receives the whole incoming list, including the states dropped above.
        sourceMonitorEnabler.enableSourceMonitoringAsync(states);
        syncManager.onPruneStatesReceived(filteredStates.stream()
                .filter(state -> state.state == DestinationReplicationState.State.prune)
                .collect(Collectors.toList()));
        // Only states whose currentRpoViolation is greater than zero are stored as violation
        // periods.
        rpoViolationPeriodRepo.store(filteredStates.stream()
                .filter(s -> s.currentRpoViolation > 0)
                .collect(Collectors.toList()));
    }

    /**
     * The repository stores the states for the caller and returns the filtered list that listeners
     * receive. Listeners are skipped when the incoming list is empty.
     */
    public void onSourceStateReceived(List<SourceReplicationState> state) {
        List<SourceReplicationState> filteredStates = sourceStateRepo.update(currentOwner(), state);

        if (!state.isEmpty()) {
            for (SourceStateListener listener : sourceStateListeners) {
                try {
                    listener.onSourceState(filteredStates);
                }
                catch (Exception e) {
                    log.error("Failed to send source state update to listener", e);
                }
            }
        }
    }

    /**
     * Builds the sync snapshot for the calling replicator. It includes its replications on both
     * sides, the LWD settings of every remote peer in those replications, the given VM config
     * infos and all support bundle ids.
     */
    public ReplicatorSync prepareReplicatorSync(List<VmConfigInfo> vmConfigInfos) {
        UUID replicatorId = currentOwner();

        List<DestinationReplication> destReplications = replicationRepo.findByDestinationReplicator(replicatorId)
                .stream()
                .map(r -> r.toDestinationReplication(runtimeConfig.instanceUuid()))
                .collect(Collectors.toList());

        // Source-side entries go through toSourceReplication, which adds the recovered flag from
        // destination state.
        List<SourceReplication> srcReplications = replicationRepo.findBySourceReplicator(replicatorId)
                .stream()
                .map(this::toSourceReplication)
                .collect(Collectors.toList());

        // A set so that a peer shared by several replications has its LWD settings fetched once.
        Set<UUID> remoteReplicators = new HashSet<>();
        destReplications.forEach(replication -> remoteReplicators.add(replication.sourceReplicatorId));
        srcReplications.forEach(replication -> remoteReplicators.add(replication.destinationReplicatorId));

        List<UUID> supportBundles = supportBundleRepo.all()
                .stream()
                .map(bundle -> bundle.id)
                .collect(Collectors.toList());

        return new ReplicatorSync(destReplications,
                srcReplications,
                lwdSettingsRepo.getSettings(new ArrayList<>(remoteReplicators)),
                vmConfigInfos,
                supportBundles);
    }

    public void setMaintenanceMode(UUID replicatorId, boolean isInMaintenanceMode) {
        ReplicatorInfo replicator = replicatorRepo.getByInstanceId(replicatorId);
        replicatorRepo.update(replicator, r -> r.withMaintenanceMode(isInMaintenanceMode));
    }

    /**
     * Opens a direct root-authenticated connection instead of a cached connector client; a login
     * failure becomes RemoteAuthenticationFailureException.
     */
    public RootPasswordExpired isRootPasswordExpired(ReplicatorConnectionSettings replicator) {
        ReplicatorFactory restFactory = new ReplicatorFactory();
        ReplicatorSettings replicatorSettings = toSettings(replicator);
        try (ReplicatorClient client = restFactory.acquire(replicatorSettings)) {
            return client.isRootPasswordExpired();
        }
        catch (NotAuthenticatedException ex) {
            throw new RemoteAuthenticationFailureException();
        }
    }

    public void changeRootPassword(ReplicatorConnectionSettings replicator, String secret) {
        ReplicatorFactory restFactory = new ReplicatorFactory();
        // The connection logs in as root with secret, and then secret and the request's
        // rootPassword are passed to changeRootPassword in that order.
        ReplicatorSettings replicatorSettings = toSettings(new ReplicatorConnectionSettings(replicator.apiUrl,
                replicator.apiThumbprint,
                secret));
        try (ReplicatorClient client = restFactory.acquire(replicatorSettings)) {
            client.changeRootPassword(secret, replicator.rootPassword);
        }
        catch (NotAuthenticatedException ex) {
            throw new RemoteAuthenticationFailureException();
        }
    }

    /**
     * Shared by both overloads below; a failed login to the replicator becomes
     * RemoteAuthenticationFailureException.
     */
    public ConfigureLsResponse changeLookupService(ReplicatorSettings replicatorSettings,
            ConfigureLsRequest request) {
        ReplicatorFactory restFactory = new ReplicatorFactory();
        try (ReplicatorClient client = restFactory.acquire(replicatorSettings)) {
            return client.setLookupService(request);
        }
        catch (NotAuthenticatedException ex) {
            throw new RemoteAuthenticationFailureException();
        }
    }

    /**
     * The API URL, thumbprint and root password authenticate the connection; only the lookup
     * service URL and thumbprint go to the replicator.
     */
    public ConfigureLsResponse changeLookupService(ConfigureReplicatorLsRequest request) {
        ReplicatorSettings replicatorSettings = toSettings(new ReplicatorConnectionSettings(request.apiUrl,
                request.apiThumbprint,
                request.rootPassword));
        return changeLookupService(replicatorSettings,
                new ConfigureLsRequest(request.lsUrl, request.lsThumbprint));
    }

    /**
     * Targets the replicator on the loopback address and trusts only the certificate read from the
     * local tool.
     */
    public ConfigureLsResponse changeLocalReplicatorLookupService(ConfigureLsRequest request) {
        ReplicatorInfo info = buildLocalReplicatorInfo();
        ReplicatorSettings replicatorSettings = replicatorConnector.toSettings(info,
                localReplicatorTrustManager());
        return changeLookupService(replicatorSettings, request);
    }

    /**
     * Each call runs the external command again, because the certificate is not cached.
     */
    protected TrustManager localReplicatorTrustManager() {
        return new CustomTrustManager(new String[] { getLocalReplicatorCertificate() });
    }

    private static final String RPCTOOL = "/usr/bin/vmware-rpctool";
    private static final String GET_LOCAL_REPLICATOR_CERT = "info-get guestinfo.replicator.certificate";

    /**
     * Runs the rpctool command with the fixed query and returns its trimmed standard output; an
     * IOException is wrapped in a RuntimeException.
     */
    public String getLocalReplicatorCertificate() {
        try {
            String cert = Subprocess.exec(new String[] { RPCTOOL, GET_LOCAL_REPLICATOR_CERT })
                    .getStdout()
                    .trim();
            log.debug("Local site H4 Manager certificate: {}", cert);
            return cert;
        }
        catch (IOException e) {
            throw new RuntimeException("Could not retrieve local mgr thumbprint", e);
        }
    }

    /**
     * Any failure, such as a configured id that is not a valid UUID, is logged and returned as an
     * empty Optional.
     */
    public Optional<ReplicatorInfo> getLocalReplicator() {
        try {
            UUID localReplicatorUuid = UUID.fromString(runtimeConfig.getLocalReplicatorInstanceId());
            return replicatorRepo.findByInstanceId(localReplicatorUuid);
        }
        catch (Exception e) {
            log.error("Couldn't find local replicator.", e);
            return Optional.empty();
        }
    }

    /**
     * Builds a temporary, unsaved record with owner "*" on the local site, only so the connector
     * can turn it into root-authenticated settings without a client certificate.
     */
    private ReplicatorSettings toSettings(ReplicatorConnectionSettings replicator) {
        ReplicatorInfo info = new ReplicatorInfo(null,
                "*",
                runtimeConfig.localSite(),
                null,
                replicator.apiUrl,
                replicator.apiThumbprint,
                null,
                null,
                false,
                null,
                null,
                null);
        return replicatorConnector.toSettings(info)
                .withClientCertificate(null)
                .withAuthenticator(new ApplianceCredentialsAuthenticator("root", replicator.rootPassword));
    }

    protected SourceReplication toSourceReplication(ReplicationInfo replicationInfo) {
        boolean isRecovered = destinationStateRepo.isRecovered(replicationInfo);
        return replicationInfo.toSourceReplication(runtimeConfig.instanceUuid(), isRecovered);
    }

    /**
     * The principal must be a UUID string; any other value makes UUID.fromString throw
     * IllegalArgumentException.
     */
    protected UUID currentOwner() {
        return UUID.fromString(securityHolder.getPrincipal());
    }

    /**
     * Stores a record for the loopback replicator and pairs with it right away. A failed attempt
     * deletes the record, and the API version is not refreshed because the built record already
     * carries the current one.
     */
    public ReplicatorInfo addLocalReplicator(SsoCredentials creds) {
        ReplicatorInfo replicator = buildLocalReplicatorInfo();
        int entityId = replicatorRepo.add(replicator);

        ReplicatorSettings replicatorSettings = replicatorConnector.toSettings(replicator,
                localReplicatorTrustManager());

        return performSingleStepPairing(entityId,
                runtimeConfig.localSite(),
                creds.ssoUser,
                creds.ssoPassword,
                replicatorSettings,
                replicator,
                false, false);
    }

    /**
     * Uses the loopback API address on port 8043 with a fixed API version and build string. Every
     * call generates a new pairing cookie.
     */
    public ReplicatorInfo buildLocalReplicatorInfo() {
        return new ReplicatorInfo(null,
                "*",
                runtimeConfig.localSite(),
                "Auto-paired replicator",
                "https://127.0.0.1:8043/",
                null,
                randomUtil.randomString(),
                new PeerState(null, null),
                false,
                ApiVersion.CURRENT_VERSION_NUMBER,
                null,
                ProductVersion.FULL_VERSION);
    }

    /**
     * Picks the SSO credentials for pairing. For example, in V2V mode a blank user with a blank
     * password falls back to the configured admin credentials. A blank user with a password, a
     * blank user outside V2V, or a user with a blank password is rejected as bad input.
     */
    protected SsoCredentials getSsoCredentials(UUID replicatorId, RemoteReplicatorDetails details) {
        if (StringUtils.isBlank(details.ssoUser)) {
            if (!runtimeConfig.isV2V() || StringUtils.isNotBlank(details.ssoPassword)) {
                log.error("Missing sso user for replicator {}", replicatorId);
                throw new BadUserInput("details.ssoUser", details.ssoUser);
            }
            if (runtimeConfig.isV2V()) {
                // Missing admin credentials count as a configuration error, not bad user input, so
                // a RuntimeException is thrown.
                if (runtimeConfig.ssoAdminCredentials() == null) {
                    log.error("SSO credentials are missing.");
                    throw new RuntimeException("SSO credentials are missing.");
                }
                return runtimeConfig.ssoAdminCredentials();
            }
        }

        if (StringUtils.isBlank(details.ssoPassword)) {
            log.error("Missing sso credentials for replicator {}", replicatorId);
            throw new BadUserInput("details.ssoPassword", details.ssoPassword);
        }

        return new SsoCredentials(details.ssoUser, details.ssoPassword);
    }
}
