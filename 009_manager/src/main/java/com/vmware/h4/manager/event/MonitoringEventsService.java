/*
 * Checks system health, configuration and replication state on a schedule and turns problems into
 * monitoring events. Each check first confirms that its destination, systemMonitoringDestination
 * or replicationMonitoringDestination, is enabled in the provider notification config. It then
 * builds error or warning events, passes them through addEventIfEligible into a local list and
 * hands the list to cacheAndPostEvents. Health comes from ManagerHealthInfoService, site status
 * from PeerRepo, and RPO and error summaries from ReplicationService over the replications in
 * ReplicationRepo. init schedules the pollers after a Spring context refresh, and only when the
 * runtime is V2V.
 */
package com.vmware.h4.manager.event;

import com.vmware.h4.api.error.ApiError;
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
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummary;
import com.vmware.h4.manager.api.replication.ReplicationsStateSummaryRequest;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.peer.PeerRepo;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.services.LicenseService;
import com.vmware.h4.manager.services.ManagerHealthInfoService;
import com.vmware.h4.manager.services.ReplicationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
     * Kept for isLicenseRequired, the local-site filter and the V2V check in init.
     */
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected NotificationConfigService notificationConfigService;
    @Autowired
    protected EventsDispatcher eventsDispatcher;
    @Autowired
    protected PeerRepo peerRepo;
    @Autowired
    protected ManagerHealthInfoService managerHealthInfoService;
    @Autowired
    protected ApiErrorProvider apiErrorProvider;
    /**
     * Supplies the replication state summaries behind the RPO and error warnings.
     */
    @Autowired
    protected ReplicationService summaryService;
    @Autowired
    protected ReplicationRepo vmReplicationRepo;

    /**
     * The scheduler bean named eventScheduler, the NTP and SSH managers and the license service go
     * to the base class; includeStacktrace is true when the property is absent.
     */
    public MonitoringEventsService(@Qualifier("eventScheduler") ScheduledExecutorService eventScheduler, RuntimeConfig runtimeConfig, @Value("${events.includeStacktrace:true}") boolean includeStacktrace, NtpManager ntpManager, SshdManager sshdManager, LicenseService licenseService) {
        super(eventScheduler, runtimeConfig, includeStacktrace, ntpManager, sshdManager, licenseService);
        this.runtimeConfig = runtimeConfig;
    }

    @Override
    protected EventsDispatcher eventsDispatcher() {
        return eventsDispatcher;
    }

    protected ProviderNotificationConfig providerConfig() {
        // Fetched again on each call rather than cached in this class.
        return notificationConfigService.getProviderConfig();
    }

    protected void checkConnectivity() {
        // With system monitoring disabled, nothing is checked or posted.
        if (!isEnabled(providerConfig().systemMonitoringDestination)) {
            return;
        }

        // Events are collected first and posted together once every check has run. An exception in
        // any check skips cacheAndPostEvents, so nothing from that pass is posted.
        List<Event> eligibleEvents = new ArrayList<>();

        try {
            ManagerHealthInfo health;
            // Health is fetched inside a SystemSession that is closed as soon as getHealth
            // returns.
            try (SystemSession s = new SystemSession()) {
                health = managerHealthInfoService.getHealth();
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
                // The configured NTP servers are joined with commas into the details, so two
                // servers become "ntp1,ntp2".
                String ntpServers = String.join(",", ntpManager.getNtpServers());
                Event event = createErrorEvent(EventType.ntpConnectivity, health.ntpError, null,
                    detailsMap("ntpServers", ntpServers));
                addEventIfEligible(event, eligibleEvents);
            }

            ApiError tunnelError;
            if (health.tunnelConnectivity != null && !health.tunnelConnectivity.isEmpty()) {
                // Only the first entry with an error is reported, so several failing tunnels give
                // one event.
                tunnelError = health.tunnelConnectivity.stream().filter(tc -> tc.error != null).map(tc -> tc.error).findFirst().orElse(null);
            } else {
                // report TunnelNotConfiguredException if no tunnel connectivity is reported
                tunnelError = apiErrorProvider.convertException(new TunnelNotConfiguredException());
            }

            if (tunnelError != null) {
                Event event = createErrorEvent(EventType.tunnelConnectivity, tunnelError);
                addEventIfEligible(event, eligibleEvents);
            }

            // Replicators are split by site. Local ones have the local site, and on-prem ones have
            // a site that belongs to a peer that is not a provider deployment.
            String offlineLocalReplicators = checkOfflineLocalReplicators(health);
            // The helpers return "" when nothing is offline, and isNotBlank then skips the event.
            if (StringUtils.isNotBlank(offlineLocalReplicators)) {
                Event event = createWarningEvent(EventType.offlineLocalReplicators,
                        detailsMap("offlineReplicators", offlineLocalReplicators));
                addEventIfEligible(event, eligibleEvents);
            }


            String offlineOnpremReplicators = checkOfflineOnpremReplicators(health);
            if (StringUtils.isNotBlank(offlineOnpremReplicators)) {
                Event event = createWarningEvent(EventType.offlineOnpremReplicators,
                        detailsMap("offlineReplicators", offlineOnpremReplicators));
                addEventIfEligible(event, eligibleEvents);
            }

            String offlinePeerProviderSites = checkOfflinePeerProviderSites();
            if (StringUtils.isNotBlank(offlinePeerProviderSites)) {
                Event event = createWarningEvent(EventType.offlineRemoteSites,
                        detailsMap("siteNames", offlinePeerProviderSites));
                addEventIfEligible(event, eligibleEvents);
            }

            cacheAndPostEvents(eligibleEvents);

        } catch (Exception e) {
            // An exception from any check is logged here and ends the rest of this pass.
            log.error("Unable to check connectivity.", e);
        }
    }

    protected void checkConfig() {
        if (!isEnabled(providerConfig().systemMonitoringDestination)) {
            return;
        }

        List<Event> eligibleEvents = new ArrayList<>();

        try {
            // Config events from pollConfigEvents are posted with no further filtering in this
            // class.
            eligibleEvents.addAll(pollConfigEvents());
            cacheAndPostEvents(eligibleEvents);
        } catch (Exception e) {
            log.error("Unable to check configuration.", e);
        }
    }

    protected boolean isLicenseRequired() {
        return runtimeConfig.isLicenseRequired();
    }

    protected void checkReplications() {
        ProviderNotificationConfig config = providerConfig();
        // With replication monitoring disabled, the repository is not read at all.
        if (!isEnabled(config.replicationMonitoringDestination)) {
            return;
        }

        try {
            List<ReplicationInfo> allReplications = vmReplicationRepo.allReplicationsWithStates();
            checkAllReplications(allReplications);
        } catch (Exception e) {
            log.error("Unable to check replications.", e);
        }
    }

    protected void checkPolicyCompliance() {
    }

    protected void checkAllReplications(List<ReplicationInfo> allReplications) {
        // An empty list would give empty site and owner sets, so no summary is requested.
        if (allReplications.isEmpty()) {
            return;
        }

        ProviderNotificationConfig config = providerConfig();

        List<Event> eligibleEvents = new ArrayList<>();

        try {
            // rpoViolationThreshold is handed to the summary as the RPO limit.
            // rpoViolationCountThreshold is how many violating replications must be exceeded
            // before a warning is raised.
            Integer systemRpoViolationThreshold = config.rpoViolationThreshold;
            Integer systemRpoViolationCountThreshold = config.rpoViolationCountThreshold;

            ReplicationsStateSummary summary = getReplicationsSummary(
                    allReplications,
                    systemRpoViolationThreshold
            );

            // The comparison is strictly greater: with a count threshold of 3, three violating
            // replications raise nothing and four raise one event.
            if (summary.rpoViolations.size() > systemRpoViolationCountThreshold) {
                Map<String, Object> details = new HashMap<>();
                details.putAll(detailsMap("replicationIds", summary.rpoViolations));
                details.putAll(detailsMap("replicationVmNames", getReplicationNames(summary.rpoViolations, allReplications)));

                // The description arguments are the violation count and then the RPO threshold,
                // for example ["4", "15"].
                Event event = createWarningEvent(EventType.rpoViolations, Arrays.asList(
                        String.valueOf(summary.rpoViolations.size()),
                        String.valueOf(systemRpoViolationThreshold)),
                    details);
                addEventIfEligible(event, eligibleEvents);
            }

            // Any replications in error raise one warning carrying their count, ids and VM names.
            if (!summary.errors.isEmpty()) {
                Map<String, Object> details = new HashMap<>();
                details.putAll(detailsMap("replicationIds", summary.errors));
                details.putAll(detailsMap("replicationVmNames", getReplicationNames(summary.errors, allReplications)));

                Event event = createWarningEvent(EventType.replicationErrors,
                        Collections.singletonList(String.valueOf(summary.errors.size())),
                        details);
                addEventIfEligible(event, eligibleEvents);
            }

            cacheAndPostEvents(eligibleEvents);
        } catch (Exception e) {
            log.error("Unable to check replications from provider perspective.", e);
        }
    }

    protected List<String> getReplicationNames(Set<String> replicationIds, List<ReplicationInfo> replications) {
        // toMap needs unique replication ids and throws IllegalStateException on a duplicate.
        // Every id in replicationIds must also appear in replications for the name lookup to
        // succeed.
        Map<String, ReplicationInfo> idToReplication = replications.stream().collect(Collectors.toMap(r -> r.id, r -> r));
        // Names come out in the id set's iteration order, not the order of the replication list.
        return replicationIds.stream().map(id -> idToReplication.get(id).vmName).collect(Collectors.toList());
    }

    protected String checkOfflineLocalReplicators(ManagerHealthInfo healthInfo) {
        String offlineReplicators = "";
        if (healthInfo != null && healthInfo.offlineReplicators != null) {
            // Ids are sorted as strings before joining, so the same offline set always gives the
            // same text. For example, ids 3 and 10 give "10,3".
            offlineReplicators = healthInfo.offlineReplicators.stream()
                    .filter(r -> r.site.equals(runtimeConfig.localSite()))
                    .map(r -> r.id.toString())
                    .sorted()
                    .collect(Collectors.joining(","));
        }

        return offlineReplicators;
    }

    protected String checkOfflineOnpremReplicators(ManagerHealthInfo healthInfo) {
        String offlineOnpremReplicators = "";
        if (healthInfo != null && healthInfo.offlineReplicators != null) {
            // On-prem sites are the sites of all peers that are not provider deployments, and they
            // are read from the repository on each call.
            Set<String> onpremSites = peerRepo.all().stream().filter(s -> !s.isProviderDeployment).map(s -> s.site).collect(Collectors.toSet());

            offlineOnpremReplicators = healthInfo.offlineReplicators.stream()
                    .filter(r -> onpremSites.contains(r.site))
                    .map(r -> r.id.toString())
                    .sorted()
                    .collect(Collectors.joining(","));
        }

        return offlineOnpremReplicators;
    }

    protected String checkOfflinePeerProviderSites() {
        // Only offline peers that are provider deployments are listed, by site name, sorted and
        // comma-joined; if there are none the result is "".
        return peerRepo.findOfflinePeers().stream()
                .filter(s -> s.isProviderDeployment)
                .map(s -> s.site)
                .sorted()
                .collect(Collectors.joining(","));
    }

    protected ReplicationsStateSummary getReplicationsSummary(List<ReplicationInfo> replications, Integer rpoViolationThreshold) {
        // The summary request is built inside a SystemSession from the distinct source sites,
        // destination sites and owners of all given replications.
        try (SystemSession s = new SystemSession()) {
            Set<String> sourceSites = new HashSet<>();
            Set<String> destSites = new HashSet<>();
            Set<String> owners = new HashSet<>();
            for (ReplicationInfo r : replications) {
                sourceSites.add(r.settings.sourceLocation.site);
                destSites.add(r.settings.destinationLocation.site);
                owners.add(r.owner);
            }

            // Optional.of throws NullPointerException if rpoViolationThreshold is null.
            return summaryService.getReplicationStateSummaryById(
                    new ReplicationsStateSummaryRequest(sourceSites,destSites,owners),
                    Optional.of(rpoViolationThreshold));
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void init() {
        // Outside V2V no pollers are scheduled, so none of the checks above run from here.
        if (!runtimeConfig.isV2V()) {
            return;
        }

        schedulePollers();
    }
}
