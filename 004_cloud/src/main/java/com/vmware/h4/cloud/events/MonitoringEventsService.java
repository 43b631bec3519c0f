/*
 * Runs periodic health, configuration, replication and policy-compliance checks and turns each
 * problem found into a warning or error event. Every check follows the same path: read the
 * notification settings from NotificationConfigService, return early if the relevant destination
 * is disabled, gather candidate events through addEventIfEligible, then hand the whole batch to
 * cacheAndPostEvents. Exceptions are caught and logged inside each check, so one failing check
 * does not stop the others. Replications are checked twice: once system-wide against provider
 * thresholds, and once per org against that org's own thresholds. init starts the base class
 * pollers when the Spring context is refreshed.
 */
package com.vmware.h4.cloud.events;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.cloud.CloudHealthInfo;
import com.vmware.h4.cloud.api.model.ReplicationPolicyComplianceStatus;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.event.OrgNotificationConfig;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummaryIds;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.PeerRepo;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.replication.ReplicationsSummaryService;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.service.CloudHealthInfoService;
import com.vmware.h4.cloud.service.LicenseService;
import com.vmware.h4.cloud.service.PolicyService;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.api.event.ProviderNotificationConfig;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.event.BaseMonitoringEventsService;
import com.vmware.h4.common.event.model.Event;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.common.va.os.NtpManager;
import com.vmware.h4.common.va.os.SshdManager;
import com.vmware.h4.exceptions.common.TunnelNotConfiguredException;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class MonitoringEventsService extends BaseMonitoringEventsService {

    private static final Logger log = LoggerFactory.getLogger(MonitoringEventsService.class);

    /**
     * Holds the same RuntimeConfig instance that is passed to the base class. It is used here for
     * the local certificate expiry and the local site id.
     */
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected NotificationConfigService notificationConfigService;

    @Autowired
    protected EventsDispatcher eventsDispatcher;

    @Autowired
    protected PeerRepo peerRepo;

    @Autowired
    protected VcSiteRepo vcSiteRepo;

    @Autowired
    protected CloudHealthInfoService cloudHealthInfoService;

    @Autowired
    protected ApiErrorProvider apiErrorProvider;

    @Autowired
    protected PolicyService policyService;

    @Autowired
    protected ReplicationsSummaryService summaryService;

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    /**
     * The includeStacktrace flag defaults to true when the events.includeStacktrace property is
     * not set.
     */
    public MonitoringEventsService(@Qualifier("eventScheduler") ScheduledExecutorService eventScheduler,
                                   RuntimeConfig runtimeConfig,
                                   @Value("${events.includeStacktrace:true}") boolean includeStacktrace,
                                   NtpManager ntpManager,
                                   SshdManager sshdManager,
                                   LicenseService licenseService) {
        super(eventScheduler, runtimeConfig, includeStacktrace, ntpManager, sshdManager, licenseService);
        this.runtimeConfig = runtimeConfig;
    }

    /**
     * Gives the base class the injected dispatcher, so events are posted through this module's
     * EventsDispatcher.
     */
    @Override
    protected EventsDispatcher eventsDispatcher() {
        return eventsDispatcher;
    }

    /**
     * Fetches the provider settings on every call instead of keeping a copy. Each check therefore
     * sees the destinations and thresholds current at the moment it runs.
     */
    protected ProviderNotificationConfig providerConfig() {
        return notificationConfigService.getProviderConfig();
    }

    /**
     * Does nothing unless the provider's system monitoring destination is enabled. Otherwise it
     * builds one event per failing subsystem and posts them all together.
     */
    protected void checkConnectivity() {
        if (!isEnabled(providerConfig().systemMonitoringDestination)) {
            return;
        }
        List<Event> eligibleEvents = new ArrayList<>();
        try {
            CloudHealthInfo health;
            // The health snapshot is read inside a system session, and try-with-resources closes
            // that session before any events are built.
            try (SystemSession ignored = new SystemSession()) {
                health = cloudHealthInfoService.getHealth();
            }
            if (health.lsError != null) {
                Event event = createErrorEvent(EventType.lsConnectivity, health.lsError);
                addEventIfEligible(event, eligibleEvents);
            }
            if (health.dbError != null) {
                Event event = createErrorEvent(EventType.dbConnectivity, health.dbError);
                addEventIfEligible(event, eligibleEvents);
            }
            if (health.ntpError != null) {
                // The configured NTP servers are added to the event details as one comma-joined
                // string, for example ["a","b"] becomes "a,b".
                String ntpServers = String.join(",", ntpManager.getNtpServers());
                Event event = createErrorEvent(EventType.ntpConnectivity, health.ntpError, null,
                        detailsMap("ntpServers", ntpServers));
                addEventIfEligible(event, eligibleEvents);
            }
            if (health.managerError != null) {
                Event event = createErrorEvent(EventType.managerConnectivity, health.managerError);
                addEventIfEligible(event, eligibleEvents);
            }
            if (health.vcdError != null) {
                Event event = createErrorEvent(EventType.vcdConnectivity, health.vcdError);
                addEventIfEligible(event, eligibleEvents);
            }
            ApiError tunnelError;
            // If tunnels are configured, only the first tunnel error is reported. If no tunnel is
            // configured (the list is null or empty), a TunnelNotConfiguredException is converted
            // into an ApiError, so the missing tunnel still raises a tunnelConnectivity error. If
            // every configured tunnel is healthy, tunnelError stays null and no event is created.
            if (health.tunnelConnectivity != null && !health.tunnelConnectivity.isEmpty()) {
                tunnelError = health.tunnelConnectivity.stream()
                        .filter(tc -> tc.error != null)
                        .map(tc -> tc.error)
                        .findFirst()
                        .orElse(null);
            } else {
                tunnelError = apiErrorProvider.convertException(new TunnelNotConfiguredException());
            }
            if (tunnelError != null) {
                Event event = createErrorEvent(EventType.tunnelConnectivity, tunnelError);
                addEventIfEligible(event, eligibleEvents);
            }

            // managerHealth may be null. In that case the helper returns "" and isNotBlank skips
            // the warning.
            String offlineLocalReplicators = checkOfflineLocalReplicators(health.managerHealth);
            if (StringUtils.isNotBlank(offlineLocalReplicators)) {
                Event event = createWarningEvent(EventType.offlineLocalReplicators,
                        detailsMap("offlineReplicators", offlineLocalReplicators));
                addEventIfEligible(event, eligibleEvents);
            }
            String offlineOnpremReplicators = checkOfflineOnpremReplicators(health.managerHealth);
            if (StringUtils.isNotBlank(offlineOnpremReplicators)) {
                Event event = createWarningEvent(EventType.offlineOnpremReplicators,
                        detailsMap("offlineReplicators", offlineOnpremReplicators));
                addEventIfEligible(event, eligibleEvents);
            }

            String offlinePeerCloudSites = checkOfflinePeerCloudSites();
            if (StringUtils.isNotBlank(offlinePeerCloudSites)) {
                Event event = createWarningEvent(EventType.offlineRemoteSites,
                        detailsMap("siteNames", offlinePeerCloudSites));
                addEventIfEligible(event, eligibleEvents);
            }

            // Posting happens once, after all checks. If any earlier step throws, no events are
            // posted for this round and only the log entry remains.
            cacheAndPostEvents(eligibleEvents);
        } catch (Exception e) {
            log.error("Unable to check connectivity.", e);
        }
    }

    /**
     * Gated on the same provider system destination as connectivity. The config events polled by
     * the base class are added first, then the certificate expiry check.
     */
    protected void checkConfig() {
        if (!isEnabled(providerConfig().systemMonitoringDestination)) {
            return;
        }
        List<Event> eligibleEvents = new ArrayList<>();
        try {
            eligibleEvents.addAll(pollConfigEvents());

            long certExpiresAt = runtimeConfig.getLocalCertExpiration();
            long currentTime = System.currentTimeMillis();
            long certTimeLeft = certExpiresAt - currentTime;
            // Converts the threshold from days to milliseconds. For example, 30 days gives 30 *
            // 86,400,000 = 2,592,000,000 ms, and a warning is raised once less time than that
            // remains.
            long certExpiryThresholdMillis =
                    providerConfig().certExpiryThresholdDays * 1000L * 86400L;
            if (certTimeLeft < certExpiryThresholdMillis) {
                // Whole days left, truncated. For example, 10.9 days gives 10. An already expired
                // certificate reports 0 instead of a negative number. The raw expiry time in epoch
                // milliseconds goes into the details.
                int daysLeft = certTimeLeft < 0 ? 0 : (int) (certTimeLeft / (1000L * 86400L));
                Event event = createWarningEvent(EventType.certExpiration,
                        Collections.singletonList(String.valueOf(daysLeft)),
                        detailsMap("expiresAt", certExpiresAt));
                addEventIfEligible(event, eligibleEvents);
            }

            cacheAndPostEvents(eligibleEvents);
        } catch (Exception e) {
            log.error("Unable to check configuration.", e);
        }
    }

    /**
     * Has no destination gate of its own. Each of the two passes checks its own destination, so
     * the provider pass and the org passes can be enabled independently.
     */
    protected void checkReplications() {
        try {
            List<VmReplication> allReplications = vmReplicationRepo.replications();

            checkAllReplications(allReplications);

            // A replication's org is its destination org if set, otherwise its source org. Only
            // replications whose owner string starts with that org are kept, and they are grouped
            // by the same org key.
            Map<String, List<VmReplication>> orgReplicationsMap = allReplications.stream()
                    .filter(r -> {
                        String org = r.destinationInfo.org != null ?
                                r.destinationInfo.org : r.sourceInfo.org;
                        return r.owner.startsWith(org);
                    })
                    .collect(Collectors.groupingBy(
                            r -> r.destinationInfo.org != null ?
                                    r.destinationInfo.org : r.sourceInfo.org));
            // Each org is checked separately. checkTenantReplications catches its own exceptions,
            // so one org's failure does not skip the orgs after it.
            for (Map.Entry<String, List<VmReplication>> entry : orgReplicationsMap.entrySet()) {
                String org = entry.getKey();
                List<VmReplication> orgReplications = entry.getValue();
                checkTenantReplications(org, orgReplications);
            }
        } catch (Exception e) {
            log.error("Unable to check replications.", e);
        }
    }

    /**
     * The system session stays open for the whole loop over policies and for the final posting.
     */
    protected void checkPolicyCompliance() {
        if (!isEnabled(providerConfig().systemMonitoringDestination)) {
            return;
        }
        List<Event> eligibleEvents = new ArrayList<>();
        try (SystemSession ignored = new SystemSession()) {
            List<ReplicationPolicyInfo> policies = policyService.all();
            for (ReplicationPolicyInfo policy : policies) {
                List<ReplicationPolicyComplianceStatus> complianceStatuses =
                        policyService.policyStatus(policy.id);
                for (ReplicationPolicyComplianceStatus complianceStatus : complianceStatuses) {
                    // Both possible events for this org/policy status share this one details map.
                    HashMap<String, Object> details = new HashMap<>(detailsMap(
                            "policyName", policy.displayName,
                            "org", complianceStatus.org));
                    // Message arguments are the violation count and the policy name. For example,
                    // 3 violations on policy "Gold" give ["3", "Gold"].
                    if (complianceStatus.protectionViolation > 0) {
                        Event event = createWarningEvent(EventType.policyProtectionViolation,
                                Arrays.asList(String.valueOf(complianceStatus.protectionViolation), policy.displayName),
                                details);
                        addEventIfEligible(event, eligibleEvents);
                    }
                    if (complianceStatus.migrationViolation > 0) {
                        Event event = createWarningEvent(EventType.policyMigrationViolation,
                                Arrays.asList(String.valueOf(complianceStatus.migrationViolation), policy.displayName),
                                details);
                        addEventIfEligible(event, eligibleEvents);
                    }
                }
            }
            cacheAndPostEvents(eligibleEvents);
        } catch (Exception e) {
            log.error("Unable to check policy compliance from provider perspective.", e);
        }
    }

    /**
     * Gated on the provider's replication monitoring destination, not the system one. It uses the
     * provider-wide RPO threshold and count threshold.
     */
    protected void checkAllReplications(List<VmReplication> allReplications) {
        ProviderNotificationConfig config = providerConfig();
        if (!isEnabled(config.replicationMonitoringDestination)) {
            return;
        }
        List<Event> eligibleEvents = new ArrayList<>();
        try {
            Integer systemRpoViolationThreshold = config.rpoViolationThreshold;
            Integer systemRpoViolationCountThreshold = config.rpoViolationCountThreshold;
            ReplicationsSummaryIds summary = getReplicationsSummary(allReplications,
                    systemRpoViolationThreshold);
            // The comparison is strict. With a count threshold of 5, five RPO violations raise no
            // event and six do.
            if (summary.rpoViolations.size() > systemRpoViolationCountThreshold) {
                HashMap<String, Object> details = new HashMap<>();
                // Details hold the violating replication ids together with the VM names resolved
                // from the same list.
                details.putAll(detailsMap("replicationIds", summary.rpoViolations));
                details.putAll(detailsMap("replicationVmNames",
                        getReplicationNames(summary.rpoViolations, allReplications)));
                Event event = createWarningEvent(EventType.rpoViolations,
                        Arrays.asList(
                                String.valueOf(summary.rpoViolations.size()),
                                String.valueOf(systemRpoViolationThreshold)),
                        details);
                addEventIfEligible(event, eligibleEvents);
            }
            // Unlike RPO violations, any replication error at all raises an event; there is no
            // count threshold.
            if (!summary.errors.isEmpty()) {
                HashMap<String, Object> details = new HashMap<>();
                details.putAll(detailsMap("replicationIds", summary.errors));
                details.putAll(detailsMap("replicationVmNames",
                        getReplicationNames(summary.errors, allReplications)));
                Event event = createWarningEvent(EventType.replicationErrors,
                        Collections.singletonList(String.valueOf(summary.errors.size())), details);
                addEventIfEligible(event, eligibleEvents);
            }
            cacheAndPostEvents(eligibleEvents);
        } catch (Exception e) {
            log.error("Unable to check replications from provider perspective.", e);
        }
    }

    /**
     * Uses the org's own destination and thresholds. The events carry the org in their details and
     * are tagged with the owner org, which the provider-wide events are not.
     */
    protected void checkTenantReplications(String org, List<VmReplication> orgReplications) {
        OrgNotificationConfig config = orgConfig(org);
        if (!isEnabled(config.monitoringDestination)) {
            return;
        }
        List<Event> eligibleEvents = new ArrayList<>();
        try {
            Integer orgRpoViolationThreshold = config.rpoViolationThreshold;
            Integer orgRpoViolationCountThreshold = config.rpoViolationCountThreshold;
            ReplicationsSummaryIds summary = getReplicationsSummary(orgReplications,
                    orgRpoViolationThreshold);
            if (summary.rpoViolations.size() > orgRpoViolationCountThreshold) {
                Map<String, Object> details = detailsMap(
                        "replicationIds", summary.rpoViolations,
                        "replicationVmNames", getReplicationNames(summary.rpoViolations, orgReplications),
                        "org", org);
                Event event = createWarningEvent(EventType.rpoViolations,
                        Arrays.asList(
                                String.valueOf(summary.rpoViolations.size()),
                                String.valueOf(orgRpoViolationThreshold)),
                        details);
                // The result of withOwnerOrg is reassigned, because that returned event is the one
                // added to the batch.
                event = event.withOwnerOrg(org);
                addEventIfEligible(event, eligibleEvents);
            }
            if (!summary.errors.isEmpty()) {
                Map<String, Object> details = detailsMap(
                        "replicationIds", summary.errors,
                        "replicationVmNames", getReplicationNames(summary.errors, orgReplications),
                        "org", org);
                Event event = createWarningEvent(EventType.replicationErrors,
                        Collections.singletonList(String.valueOf(summary.errors.size())),
                        details);
                event = event.withOwnerOrg(org);
                addEventIfEligible(event, eligibleEvents);
            }
            cacheAndPostEvents(eligibleEvents);
        } catch (Exception e) {
            log.error("Unable to check replications for org {}.", org, e);
        }
    }

    /**
     * Resolves ids to VM names through an id-to-replication map, in the iteration order of the id
     * set. Collectors.toMap throws IllegalStateException on duplicate replication ids. An id that
     * is not in the list makes get return null, and reading vmName then throws.
     */
    protected List<String> getReplicationNames(Set<String> replicationIds, List<VmReplication> replications) {
        Map<String, VmReplication> idToReplication = replications.stream()
                .collect(Collectors.toMap(r -> r.id, r -> r));
        return replicationIds.stream()
                .map(id -> idToReplication.get(id).vmName)
                .collect(Collectors.toList());
    }

    /**
     * Returns the ids of offline replicators on the local site, sorted as strings and
     * comma-joined; for example, ids 9 and 12 give "12,9". Returns "" when there is no health data
     * or no offline list.
     */
    protected String checkOfflineLocalReplicators(ManagerHealthInfo healthInfo) {
        String offlineReplicators = "";

        if (healthInfo != null && healthInfo.offlineReplicators != null) {
            offlineReplicators = healthInfo.offlineReplicators.stream()
                    .filter(r -> r.site.equals(runtimeConfig.localSite()))
                    .map(r -> r.id.toString())
                    .sorted()
                    .collect(Collectors.joining(","));
        }
        return offlineReplicators;
    }

    /**
     * Same as the local variant, but keeps replicators whose site is one of the vCenter sites in
     * vcSiteRepo. The repo is only queried when an offline list is present.
     */
    protected String checkOfflineOnpremReplicators(ManagerHealthInfo healthInfo) {
        String offlineOnpremReplicators = "";

        if (healthInfo != null && healthInfo.offlineReplicators != null) {
            Set<String> vcSiteIds = vcSiteRepo.findAll().stream()
                    .map(s -> s.site)
                    .collect(Collectors.toSet());

            offlineOnpremReplicators = healthInfo.offlineReplicators.stream()
                    .filter(r -> vcSiteIds.contains(r.site))
                    .map(r -> r.id.toString())
                    .sorted()
                    .collect(Collectors.joining(","));
        }
        return offlineOnpremReplicators;
    }

    /**
     * Lists the names of non-local peer sites that have an incoming or an outgoing communication
     * error, sorted and comma-joined. Returns "" when there are none.
     */
    protected String checkOfflinePeerCloudSites() {
        return peerRepo.all(null, true).stream()
                .filter(s -> !s.isLocal)
                .filter(s -> (s.state.incomingCommError != null) || (s.state.outgoingCommError != null))
                .map(s -> s.site)
                .sorted()
                .collect(Collectors.joining(","));
    }

    /**
     * An empty list returns the shared empty summary without opening a session or calling the
     * summary service. Optional.of requires a non-null threshold.
     */
    protected ReplicationsSummaryIds getReplicationsSummary(List<VmReplication> replications,
                                                            Integer rpoViolationThreshold) {
        if (replications.isEmpty()) {
            return ReplicationsSummaryService.EMPTY_SUMMARY_IDS;
        }
        try (SystemSession ignored = new SystemSession()) {
            ReplicationsStateSummary stateSummary = summaryService
                    .getVmReplicationStateSummary(replications, Optional.of(rpoViolationThreshold));
            // The key function r -> r.id makes the summary sets hold replication ids, which
            // getReplicationNames then looks up.
            return summaryService.buildReplicationsSummary(replications, stateSummary, r -> r.id);
        }
    }

    /**
     * Delegates to the cached per-org lookup in NotificationConfigService.
     */
    protected OrgNotificationConfig orgConfig(String org) {
        return notificationConfigService.getOrgConfig(org);
    }

    /**
     * Runs on each context refresh, after all beans, including the field-injected ones, have been
     * wired.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        schedulePollers();
    }

}
