/*
 * Builds the RPO compliance report for a time window, optionally for one organization. Active
 * replications and those deleted inside the window are loaded from the two repositories and
 * grouped by organization. One admin call to the manager fetches RPO violation periods, which are
 * then matched to replications by manager replication id. Each organization's replications are
 * split into cloud and on-premises destinations and sorted. A report event is posted on success
 * and on failure.
 */
package com.vmware.h4.cloud.service.report;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.partitioningBy;
import static java.util.stream.Collectors.toList;

import com.vmware.h4.cloud.api.model.report.OrgRpoComplianceReport;
import com.vmware.h4.cloud.api.model.report.ProtectionRpoComplianceReport;
import com.vmware.h4.cloud.api.model.report.RpoComplianceReport;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.model.RpoComplianceReportReplicationDetails;
import com.vmware.h4.cloud.repo.DeletedReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.common.api.event.EventType;
import com.vmware.h4.common.report.BaseReportService;
import com.vmware.h4.manager.api.exceptions.InvalidIntervalException;
import com.vmware.h4.manager.api.report.RpoComplianceData;
import com.vmware.h4.manager.api.report.RpoViolationPeriodInfo;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.client.ManagerClient;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RpoComplianceReportService extends BaseReportService {

    private static final Logger log = LoggerFactory.getLogger(RpoComplianceReportService.class);

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    @Autowired
    protected DeletedReplicationRepo deletedReplicationRepo;

    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected ManagementEventsService eventsService;

    /**
     * Returns the report with organizations sorted by name; any exception is recorded as a failed
     * report event and then rethrown unchanged.
     */
    public RpoComplianceReport generateRpoComplianceReport(
            Optional<String> orgName,
            boolean sanitize,
            Optional<Long> periodStart,
            Optional<Long> periodEnd) {

        // The bounds come from the inherited start and end helpers. They are computed before the
        // try block so the failure event in the catch can still report them.
        final long resolvedStart = start(periodStart);
        final long resolvedEnd = end(periodEnd);

        try {
            // An empty or reversed window is rejected, so equal bounds also fail. The throw sits
            // inside the try, so it is recorded as a failure event.
            if (resolvedStart >= resolvedEnd) {
                throw new InvalidIntervalException("" + resolvedStart, "" + resolvedEnd);
            }

            log.debug("Generating RPO compliance report for period {} - {}", new Date(resolvedStart), new Date(resolvedEnd));

            // Active replications are queried up to the end of the window only, while deleted ones
            // are queried over the whole window.
            final List<RpoComplianceReportReplicationDetails> activeReplications = vmReplicationRepo
                    .getRpoComplianceReportReplicationDetails(orgName, sanitize, resolvedEnd);

            final List<RpoComplianceReportReplicationDetails> deletedReplications = deletedReplicationRepo
                    .getRpoComplianceReportReplicationDetails(resolvedStart, resolvedEnd, orgName, sanitize);

            // Filled as a side effect of the stream below, so it holds the manager ids of every
            // loaded replication before the manager is called.
            final Set<String> h4ReplicationIds = new HashSet<>();
            // The grouping key is the destination organization when it is not blank, otherwise the
            // source organization. For example, a replication with a blank destination
            // organization and source organization "acme" is filed under "acme".
            final Map<String, List<RpoComplianceReportReplicationDetails>> orgReplicationsMap = Stream
                    .concat(activeReplications.stream(), deletedReplications.stream())
                    .peek(r -> h4ReplicationIds.add(r.managerReplicationId))
                    .collect(Collectors.groupingBy(r -> StringUtils.isNotBlank(r.destinationOrg) ? r.destinationOrg : r.sourceOrg));

            RpoComplianceData rpoComplianceData = null;
            // When nothing was loaded, the manager is not contacted and the violation map below
            // ends up empty.
            if (!orgReplicationsMap.isEmpty()) {
                try (ManagerClient mgr = managerConnector.acquireAdmin()) {
                    // With no organization filter, null is passed instead of the collected id set;
                    // with a filter, only that organization's ids are sent.
                    rpoComplianceData = mgr.getRpoComplianceData(orgName.isEmpty() ? null : h4ReplicationIds, Optional.of(resolvedStart), Optional.of(resolvedEnd));
                }
            }

            // Violation periods are grouped by the manager's replication id, which is the key
            // later looked up with each replication's managerReplicationId.
            final Map<String, List<TimePeriod>> rpoViolationPeriodsMap = Optional.ofNullable(rpoComplianceData)
                    .map(rcd -> rcd.rpoViolationPeriods)
                    .orElse(Collections.emptyList())
                    .stream()
                    .collect(groupingBy(rvp -> rvp.replicationId, mapping(this::toTimePeriod, toList())));

            final List<OrgRpoComplianceReport> orgRpoComplianceReports = orgReplicationsMap.entrySet().stream()
                    .map(e -> buildOrgRpoComplianceReport(e.getKey(), e.getValue(), rpoViolationPeriodsMap))
                    .sorted(Comparator.comparing(o -> o.orgName))
                    .collect(toList());

            // The success event carries a null exception, while the catch block passes the caught
            // one.
            eventsService.postEvent(()->eventsService.buildReportEvent(
                    EventType.rpoComplianceReport, resolvedStart, resolvedEnd, orgName, null));

            return new RpoComplianceReport(runtimeConfig.localSite(), orgRpoComplianceReports, resolvedStart, resolvedEnd, System.currentTimeMillis());
        } catch (Exception e) {
            //records failures for report generation
            eventsService.postEvent(()->eventsService.buildReportEvent(
                    EventType.rpoComplianceReport, resolvedStart, resolvedEnd, orgName, e));
            // Rethrown after the event is posted, so callers still see the original failure.
            throw e;
        }
    }

    /**
     * partitioningBy always yields both the TRUE and FALSE keys, so the two get calls never return
     * null, even when a side is empty. A replication with no recorded violations gets an empty
     * period list.
     */
    protected OrgRpoComplianceReport buildOrgRpoComplianceReport(
            String orgName,
            List<RpoComplianceReportReplicationDetails> replications,
            Map<String, List<TimePeriod>> rpoViolationPeriodsMap) {

        final Map<Boolean, List<RpoComplianceReportReplicationDetails>> replicationsByDestinationType = replications.stream()
                .collect(partitioningBy(r -> StringUtils.isNotBlank(r.destinationOrg)));

        // Cloud destinations are sorted first by source site, and on-premises ones by destination
        // site.
        final List<ProtectionRpoComplianceReport> cloudDestinationReports = replicationsByDestinationType.get(TRUE).stream()
                .sorted(comparator(e -> e.sourceSite))
                .map(r -> buildProtectionRpoComplianceReport(r, rpoViolationPeriodsMap.getOrDefault(r.managerReplicationId, List.of())))
                .collect(toList());

        final List<ProtectionRpoComplianceReport> onPremDestinationReports = replicationsByDestinationType.get(FALSE).stream()
                .sorted(comparator(e -> e.destinationSite))
                .map(r -> buildProtectionRpoComplianceReport(r, rpoViolationPeriodsMap.getOrDefault(r.managerReplicationId, List.of())))
                .collect(toList());

        return new OrgRpoComplianceReport(orgName, cloudDestinationReports, onPremDestinationReports);
    }

    protected ProtectionRpoComplianceReport buildProtectionRpoComplianceReport(
            RpoComplianceReportReplicationDetails replication,
            List<TimePeriod> rpoViolationPeriods) {

        return new ProtectionRpoComplianceReport(
                replication.id,
                replication.vmId,
                replication.vmName,
                replication.vappId,
                replication.vappName,
                replication.sourceOrg,
                replication.sourceSite,
                replication.destinationSite,
                replication.isActive,
                rpoViolationPeriods);
    }

    /**
     * Copies only the start and end times; the replication id is dropped because the map key
     * already carries it.
     */
    protected TimePeriod toTimePeriod(RpoViolationPeriodInfo rpoViolationPeriodInfo) {
        return new TimePeriod(rpoViolationPeriodInfo.startTime, rpoViolationPeriodInfo.endTime);
    }

    /**
     * Sorts by the given key, then vApp name, vApp id, VM name and VM id. Ties are broken by start
     * time in descending order, so the newest replication comes first.
     */
    protected Comparator<RpoComplianceReportReplicationDetails> comparator(Function<RpoComplianceReportReplicationDetails, String> initialSort) {
        return Comparator.comparing(initialSort)
                .thenComparing(e -> e.vappName)
                .thenComparing(e -> e.vappId)
                .thenComparing(e -> e.vmName)
                .thenComparing(e -> e.vmId)
                .thenComparing(e -> e.startTime, Comparator.reverseOrder());
    }
}
