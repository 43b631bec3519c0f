/*
 * Serves the VM replication API for the local site, to local users and to peer sites. Listings
 * read replication rows from the repository and attach live state from one of two state providers,
 * chosen by each row's data engine (H4DM or any other). When a listing asks for health,
 * connection-state or RPO criteria, those criteria are first sent to the manager. The manager's
 * matching replication ids then narrow the repository query. Lifecycle operations become jobs from
 * JobFactory, chosen by data engine and by whether the replication targets a vCenter site or
 * vCloud. Many operations first reject DM-based replications through validateHbrBasedReplication.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.h4.api.spaf.PagingQuery;
import com.vmware.h4.api.spaf.QueryResult;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.cloud.api.exceptions.OperationNotSupportedByDataEngineException;
import com.vmware.h4.cloud.api.exceptions.VmReplicationNotFoundException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.SlaProfile;
import com.vmware.h4.cloud.api.model.peer.SiteType;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationSlaProfileReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.ReplicationsSummary;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.BulkApplyStorageProfileResult;
import com.vmware.h4.cloud.api.model.replication.vm.C4ReplicationInstanceDetails;
import com.vmware.h4.cloud.api.model.replication.vm.DeletedReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;
import com.vmware.h4.cloud.api.spaf.VmReplicationQuery;
import com.vmware.h4.cloud.config.JobFactory;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.events.ManagementEventsService;
import com.vmware.h4.cloud.h4dm.DmReplicationStateProvider;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.PeerConnector;
import com.vmware.h4.cloud.peer.PeerUserDetails;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.repo.DeletedReplicationRepo;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.DataEngineService;
import com.vmware.h4.cloud.service.DiskUsageService;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.ReplicationStateProvider;
import com.vmware.h4.cloud.service.SlaProfileService;
import com.vmware.h4.cloud.service.TrafficService;
import com.vmware.h4.cloud.service.VirtualHardwareProvider;
import com.vmware.h4.cloud.service.VmReplicationInstanceProvider;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.jpa.PagingUtil;
import com.vmware.h4.common.security.SystemSession;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.spaf.DmReplicationQuery;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.VirtualHardware;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.h4.manager.api.report.RpoViolationsQuery;
import com.vmware.h4.manager.api.report.TimePeriod;
import com.vmware.h4.manager.api.spaf.ReplicationQuery;
import com.vmware.h4.manager.api.timeseries.DataPoint;
import com.vmware.h4.manager.api.timeseries.DataPoints;
import com.vmware.h4.manager.api.timeseries.Interval;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.ReplicationInstance;
import com.vmware.rest.client.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state. Every method asks securityHolder at call time whether the caller is
 * a peer or an admin and who the principal is, and scopes repository lookups from that.
 */
@Service
public class LocalVmReplicationService implements VmReplicationService {

    private static final Logger log = LoggerFactory.getLogger(LocalVmReplicationService.class);

    @Autowired
    protected JobFactory jobFactory;

    @Autowired
    protected VirtualHardwareProvider virtualHardwareProvider;

    @Autowired
    protected VmReplicationInstanceProvider vmReplicationInstanceProvider;

    @Autowired
    protected VcSiteRepo vcSiteRepo;

    /**
     * Supplies state for replications whose engine is not H4DM; H4DM rows go to
     * dmReplicationStateProvider instead.
     */
    @Autowired
    protected ReplicationStateProvider replicationStateProvider;

    @Autowired
    protected C4SecurityHolder securityHolder;

    /**
     * Used for the local site name, building peer owners, checking vCloud destinations and the
     * source guest-customization suppression flag.
     */
    @Autowired
    protected RuntimeConfig runtimeConfig;

    @Autowired
    protected ReplicationsSummaryService summaryService;

    @Autowired
    protected ManagerConnector managerConnector;

    @Autowired
    protected VmReplicationRepo vmReplicationRepo;

    @Autowired
    protected TrafficService trafficService;

    @Autowired
    protected DiskUsageService diskUsageService;

    @Autowired
    protected SlaProfileService slaProfileService;

    @Autowired
    protected PeerConnector peerConnector;

    @Autowired
    protected DataEngineService dataEngineService;

    /**
     * Besides attaching state to H4DM rows, it derives the data connection state and overall
     * health used to filter DM replications.
     */
    @Autowired
    protected DmReplicationStateProvider dmReplicationStateProvider;

    @Autowired
    protected PagingUtil pagingUtil;

    /**
     * Consulted only by loadDeletedReplication, so traffic samples can still be served after a
     * replication is gone from vmReplicationRepo.
     */
    @Autowired
    protected DeletedReplicationRepo deletedReplicationRepo;

    @Autowired
    protected ManagementEventsService eventsService;

    /**
     * Peer callers get site- and org-scoped results; all other callers are scoped by principal and
     * admin flag.
     */
    @Override
    public QueryResult<SingleVmReplicationInfo> replications(VmReplicationQuery query) {
        return securityHolder.isPeer() ? replicationsPeer(query) : replicationsLocal(query);
    }

    private QueryResult<SingleVmReplicationInfo> replicationsLocal(VmReplicationQuery query) {
        boolean isAdmin = securityHolder.isAdmin();
        // An H4DM or HBRSRV engine in the query limits the manager filtering to that engine; any
        // other result runs both filters.
        DataEngine dataEngine = DataEngineService.fromStringOpt(query.dataEngine);
        Optional<Map<String, ReplicationInfo>> h4FilteredRns;
        Optional<Map<String, DmReplicationInfo>> h4FilteredDmRns;
        if (DataEngine.H4DM == dataEngine) {
            h4FilteredRns = Optional.empty();
            h4FilteredDmRns = applyH4dmFilterLocal(query);
        } else if (DataEngine.HBRSRV == dataEngine) {
            h4FilteredRns = applyHbrFilterLocal(query);
            h4FilteredDmRns = Optional.empty();
        } else {
            h4FilteredRns = applyHbrFilterLocal(query);
            h4FilteredDmRns = applyH4dmFilterLocal(query);
        }

        // Empty means no state criteria were given, so the repository is not narrowed by id; a
        // present set carries the union of manager ids that passed the criteria.
        Optional<Set<String>> h4ReplicationIds = getH4ReplicationIdsOpt(h4FilteredRns.map(Map::keySet),
                h4FilteredDmRns.map(Map::keySet));

        QueryResult<VmReplication> queryResult = vmReplicationRepo
                .replications(securityHolder.getPrincipal(), isAdmin, query, h4ReplicationIds);
        // Sanitizing happens after state is attached, so it applies to the merged view; non-admins
        // get the reduced form.
        return withStates(queryResult, h4FilteredRns, h4FilteredDmRns).mapItems(r -> r.sanitized(isAdmin));
    }

    /**
     * Two peer kinds: a vCenter peer, whose site exists in vcSiteRepo, and a cloud peer, which is
     * scoped by source site and org.
     */
    private QueryResult<SingleVmReplicationInfo> replicationsPeer(VmReplicationQuery query) {
        PeerUserDetails details = securityHolder.getPeerUserDetails();
        boolean isVcPeer = vcSiteRepo.exists(details.peerSite);
        // A vCenter peer is never treated as peer admin, so its results are always sanitized as
        // non-admin.
        boolean isPeerAdmin = isVcPeer ? false : securityHolder.isPeerAdmin();
        if (!isVcPeer) {
            // Cloud peers only see replications whose source is their own site; a non-admin peer
            // is further limited to its own org.
            query = query.withSourceSite(details.peerSite);
            if (!isPeerAdmin) {
                query = query.withSourceOrg(details.peerOrg);
            }
        }
        // Only vCenter peers get an owner, built from the peer's org and the local site; for cloud
        // peers it stays null and the admin manager connection is used instead.
        String owner = isVcPeer ? OwnerUtils.buildOwner(details.org, runtimeConfig.localSite()) : null;

        DataEngine dataEngine = DataEngineService.fromStringOpt(query.dataEngine);
        Optional<Map<String, ReplicationInfo>> h4FilteredHbrRns;
        Optional<Map<String, DmReplicationInfo>> h4FilteredDmRns;
        if (DataEngine.H4DM == dataEngine) {
            h4FilteredHbrRns = Optional.empty();
            h4FilteredDmRns = applyH4dmFilterPeer(query, details.peerSite, owner, isVcPeer);
        } else if (DataEngine.HBRSRV == dataEngine) {
            h4FilteredHbrRns = applyHbrFilterPeer(query, details.peerSite, owner, isVcPeer);
            h4FilteredDmRns = Optional.empty();
        } else {
            h4FilteredHbrRns = applyHbrFilterPeer(query, details.peerSite, owner, isVcPeer);
            h4FilteredDmRns = applyH4dmFilterPeer(query, details.peerSite, owner, isVcPeer);
        }

        Optional<Set<String>> h4ReplicationIds = getH4ReplicationIdsOpt(h4FilteredHbrRns.map(Map::keySet),
                h4FilteredDmRns.map(Map::keySet));

        QueryResult<VmReplication> queryResult;
        if (isVcPeer) {
            queryResult = vmReplicationRepo.replicationsVcPeer(details.peerSite, owner, query, h4ReplicationIds);
        } else {
            queryResult = vmReplicationRepo.replicationsPeer(isPeerAdmin, query, h4ReplicationIds);
        }

        // State providers are called inside a SystemSession closed by try-with-resources; the rows
        // were already scoped by the peer-specific repository query above.
        try (SystemSession unused = new SystemSession()) {
            return withStates(queryResult, h4FilteredHbrRns, h4FilteredDmRns).mapItems(r -> r.sanitized(isPeerAdmin));
        }
    }

    /**
     * Unions the two id sets when both exist. Example: HBR {a,b} and DM {b,c} give {a,b,c}; HBR
     * empty and DM {c} gives {c}; both empty gives empty. The HBR set is copied first because it
     * is a HashMap key set, which does not support addAll.
     */
    private Optional<Set<String>> getH4ReplicationIdsOpt(Optional<Set<String>> hbrsrvReplications,
            Optional<Set<String>> h4dmReplications) {
        if (hbrsrvReplications.isPresent()) {
            Set<String> ids = new HashSet<>(hbrsrvReplications.get());
            if (h4dmReplications.isPresent()) {
                ids.addAll(h4dmReplications.get());
            }
            return Optional.of(ids);
        }
        return h4dmReplications;
    }

    /**
     * Returns empty without calling the manager when none of the four criteria is set. Otherwise
     * every matching manager replication, from all pages, is returned keyed by id.
     */
    private Optional<Map<String, ReplicationInfo>> applyHbrFilterLocal(VmReplicationQuery query) {
        if (query.dataConnectionState.isEmpty() && query.overallHealth.isEmpty() && query.minRpo.isEmpty()
                && query.maxRpo.isEmpty()) {
            return Optional.empty();
        }
        ReplicationQuery replicationQuery = buildH4ReplicationQuery(query);

        Map<String, ReplicationInfo> h4Replications;
        try (ManagerClient manager = managerConnector.acquire()) {
            h4Replications = filterHbrReplications(manager, replicationQuery);
        }

        return Optional.of(h4Replications);
    }

    /**
     * Same criteria check as the local variant. Results are narrowed to replications whose source
     * is the peer site.
     */
    private Optional<Map<String, ReplicationInfo>> applyHbrFilterPeer(VmReplicationQuery query, String peerSite,
            String owner, boolean isVcPeer) {
        if (query.dataConnectionState.isEmpty() && query.overallHealth.isEmpty() && query.minRpo.isEmpty()
                && query.maxRpo.isEmpty()) {
            return Optional.empty();
        }
        ReplicationQuery replicationQuery = buildH4ReplicationQuery(query).withSourceSite(peerSite);

        Map<String, ReplicationInfo> h4Replications;
        // A vCenter peer's connection is acquired as its built owner; cloud peers use the admin
        // connection.
        try (ManagerClient manager = isVcPeer ? managerConnector.acquire(owner) : managerConnector.acquireAdmin()) {
            h4Replications = filterHbrReplications(manager, replicationQuery);
            // A vCenter peer may also be the destination, so a second query by destination site is
            // run on the same connection. Its results are merged by id; a replication found by
            // both queries keeps one entry.
            if (isVcPeer) {
                replicationQuery = buildH4ReplicationQuery(query).withDestinationSite(peerSite);
                h4Replications.putAll(filterHbrReplications(manager, replicationQuery));
            }
        }

        return Optional.of(h4Replications);
    }

    /**
     * The offset must be set to 0: getAllPages reads query.offset.get() to advance, and an unset
     * offset would make that get fail.
     */
    private ReplicationQuery buildH4ReplicationQuery(VmReplicationQuery query) {
        ReplicationQuery replicationQuery = new ReplicationQuery().withOffset(0);

        if (query.overallHealth.isPresent()) {
            replicationQuery = replicationQuery.withOverallHealth(query.overallHealth.get());
        }
        if (query.dataConnectionState.isPresent()) {
            replicationQuery = replicationQuery.withDataConnectionState(query.dataConnectionState.get());
        }
        if (query.minRpo.isPresent()) {
            replicationQuery = replicationQuery.withMinRpo(query.minRpo.get());
        }
        if (query.maxRpo.isPresent()) {
            replicationQuery = replicationQuery.withMaxRpo(query.maxRpo.get());
        }
        return replicationQuery;
    }

    /**
     * The manager connection is acquired even when applyH4dmFilter then returns empty because no
     * criteria are set.
     */
    private Optional<Map<String, DmReplicationInfo>> applyH4dmFilterLocal(VmReplicationQuery query) {
        try (ManagerClient manager = managerConnector.acquire()) {
            return applyH4dmFilter(manager, query, new DmReplicationQuery());
        }
    }

    private Optional<Map<String, DmReplicationInfo>> applyH4dmFilterPeer(VmReplicationQuery query, String peerSite,
                                                                        String owner, boolean isVcPeer) {
        try (ManagerClient manager = isVcPeer ? managerConnector.acquire(owner) : managerConnector.acquireAdmin()) {
            // A vCenter peer can be either end of a replication, so its ids are not narrowed by
            // source site here. The repository query still limits them to the peer's site.
            return applyH4dmFilter(manager, query,
                    isVcPeer ? new DmReplicationQuery() : new DmReplicationQuery().withSourceSite(peerSite));
        }
    }

    /**
     * Only data connection state and overall health apply to DM replications; minRpo and maxRpo
     * are not used on this path.
     */
    private Optional<Map<String, DmReplicationInfo>> applyH4dmFilter(ManagerClient manager,
                                                                    VmReplicationQuery query,
                                                                    DmReplicationQuery replicationQuery) {
        if (query.dataConnectionState.isEmpty() && query.overallHealth.isEmpty()) {
            return Optional.empty();
        }

        // Gives getAllPages a starting offset to advance from, as in buildH4ReplicationQuery.
        replicationQuery = replicationQuery.withOffset(0);

        Map<String, DmReplicationInfo> h4Replications = filterH4dmReplications(manager, replicationQuery);
        // The manager returns every DM replication in scope, and the criteria are checked here.
        // Each one's connection state is resolved from its raw state, then overall health is
        // resolved from both. A criterion missing from the query matches everything; for example,
        // with only overallHealth set, only health is compared.
        return Optional
            .of(h4Replications.entrySet().stream().filter(e -> {
                DataConnectionState dataConnState = dmReplicationStateProvider.resolveDataConnectionState(e
                    .getValue().state);
                OverallHealth overallHealth = dmReplicationStateProvider.resolveOverallHealth(dataConnState, e
                    .getValue().state);
                return query.dataConnectionState.map(dcs -> dcs == dataConnState).orElse(true)
                    && query.overallHealth.map(oh -> oh == overallHealth).orElse(true);
            }).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
    }

    private Map<String, ReplicationInfo> filterHbrReplications(ManagerClient manager,
            ReplicationQuery replicationQuery) {
        // The cast is needed because getAllPages hands the pager the general PagingQuery type.
        return getAllPages(replicationQuery, q -> manager.replications((ReplicationQuery) q), r -> r.id);
    }

    private Map<String, DmReplicationInfo> filterH4dmReplications(ManagerClient manager,
            DmReplicationQuery replicationQuery) {
        return getAllPages(replicationQuery, q -> manager.getDmReplications((DmReplicationQuery) q), r -> r.id);
    }

    /**
     * Pages through a manager listing, keying each item by its id; an id seen again overwrites the
     * earlier item. Example: total 250, page size 100: offsets 0, 100 and 200 are read, and after
     * the third page 200 + 50 is not below 250, so the loop stops. The request offset advances by
     * the number of items received.
     */
    private <R> Map<String, R> getAllPages(PagingQuery query, Function<PagingQuery, QueryResult<R>> pager,
            Function<R, String> identityProvider) {
        Map<String, R> result = new HashMap<>();

        QueryResult<R> queryResult;
        do {
            queryResult = pager.apply(query);
            queryResult.items.forEach(rn -> result.put(identityProvider.apply(rn), rn));

            query = query.withOffset(query.offset.get() + queryResult.items.size());
        } while (queryResult.offset + queryResult.items.size() < queryResult.total);

        return result;
    }

    /**
     * Rows are split by engine and each group gets state from its own provider. H4DM rows come
     * first in the returned page and the others after, so the repository's order is not kept
     * across engines. Paging numbers are copied unchanged from the repository result.
     */
    private QueryResult<SingleVmReplicationInfo> withStates(QueryResult<VmReplication> queryResult,
            Optional<Map<String, ReplicationInfo>> h4FilteredReplications,
            Optional<Map<String, DmReplicationInfo>> h4FilteredDmReplications) {
        Map<Boolean, List<VmReplication>> byDataEngine = queryResult.items
                .stream().collect(Collectors.groupingBy(r -> DataEngine.H4DM == r.dataEngine));

        List<SingleVmReplicationInfo> statefulReplications = new ArrayList<>();
        // groupingBy only creates keys it encounters, so a get can return null when no row on the
        // page has that engine.
        if (CollectionUtil.hasElements(byDataEngine.get(Boolean.TRUE))) {
            statefulReplications.addAll(withH4dmStates(byDataEngine.get(Boolean.TRUE), h4FilteredDmReplications));
        }
        if (CollectionUtil.hasElements(byDataEngine.get(Boolean.FALSE))) {
            statefulReplications.addAll(withH4States(byDataEngine.get(Boolean.FALSE), h4FilteredReplications));
        }

        return new QueryResult<>(statefulReplications, queryResult.total, queryResult.offset, queryResult.limit);
    }

    private List<SingleVmReplicationInfo> withH4States(List<VmReplication> replications,
            Optional<Map<String, ReplicationInfo>> h4FilteredReplications) {
        // When the filter step already fetched manager records, they are passed to the provider;
        // otherwise the single-argument overload is used.
        return h4FilteredReplications.isPresent() ?
                replicationStateProvider.withState(replications, h4FilteredReplications.get()) :
                replicationStateProvider.withState(replications);
    }

    private List<SingleVmReplicationInfo> withH4dmStates(List<VmReplication> replications,
            Optional<Map<String, DmReplicationInfo>> h4FilteredReplications) {
        return h4FilteredReplications.isPresent() ?
                dmReplicationStateProvider.withState(replications, h4FilteredReplications.get()) :
                dmReplicationStateProvider.withState(replications);
    }

    /**
     * The scoped load throws VmReplicationNotFoundException when the caller cannot see the id.
     * Peers then get state under a SystemSession, sanitized as admin only for a cloud peer admin.
     */
    @Override
    public SingleVmReplicationInfo replication(String replicationId) {
        VmReplication replication = loadReplication(replicationId);
        if (securityHolder.isPeer()) {
            PeerUserDetails details = securityHolder.getPeerUserDetails();
            boolean isVcPeer = vcSiteRepo.exists(details.peerSite);
            boolean isPeerAdmin = isVcPeer ? false : securityHolder.isPeerAdmin();
            try (SystemSession unused = new SystemSession()) {
                return withState(replication, isPeerAdmin);
            }
        } else {
            return withState(replication, securityHolder.isAdmin());
        }
    }

    /**
     * Chooses the state provider by the replication's engine, then sanitizes the result for the
     * given admin flag.
     */
    protected SingleVmReplicationInfo withState(VmReplication replication, boolean isAdmin) {
        SingleVmReplicationInfo replicationInfo;
        if (DataEngine.H4DM == replication.dataEngine) {
            replicationInfo = dmReplicationStateProvider.withState(replication);
        } else {
            replicationInfo = replicationStateProvider.withState(replication);
        }
        return replicationInfo.sanitized(isAdmin);
    }

    /**
     * Applies the same caller scoping as the listings and throws VmReplicationNotFoundException if
     * the id is not visible.
     */
    private VmReplication loadReplication(String replicationId) {
        return securityHolder.isPeer() ? replicationPeer(replicationId) : replicationLocal(replicationId);
    }

    /**
     * Mirrors replicationPeer and replicationLocal, with the same scoping rules, but searches
     * deleted replications instead.
     */
    private DeletedReplicationInfo loadDeletedReplication(String replicationId) {
        Optional<DeletedReplicationInfo> result;
        if (securityHolder.isPeer()) {
            PeerUserDetails details = securityHolder.getPeerUserDetails();
            boolean isVcPeer = vcSiteRepo.exists(details.peerSite);
            if (isVcPeer) {
                result = deletedReplicationRepo.findByIdAndAnySiteAndOwner(replicationId, details.peerSite,
                                OwnerUtils.buildOwner(details.org, runtimeConfig.localSite()));
            } else {
                result = deletedReplicationRepo.findByIdAndSourceSiteAndSourceOrg(replicationId, details.peerSite,
                        details.peerOrg, securityHolder.isPeerAdmin());
            }
        } else {
            result = deletedReplicationRepo.findByIdAndOwner(replicationId, securityHolder.getPrincipal(),
                                    securityHolder.isAdmin());
        }
        return result.orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
    }

    /**
     * Finds the row by id within the principal's replications, or any replication when the caller
     * is admin.
     */
    private VmReplication replicationLocal(String replicationId) {
        boolean isAdmin = securityHolder.isAdmin();
        return vmReplicationRepo.findById(replicationId, securityHolder.getPrincipal(), isAdmin)
                                    .orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
    }

    /**
     * A vCenter peer matches the id at its site, on either end, under its built owner. A cloud
     * peer matches by source site and org, with the peer admin flag passed through.
     */
    private VmReplication replicationPeer(String replicationId) {
        PeerUserDetails details = securityHolder.getPeerUserDetails();
        boolean isVcPeer = vcSiteRepo.exists(details.peerSite);
        Optional<VmReplication> result;
        if (isVcPeer) {
            result = vmReplicationRepo.findByIdAndAnySiteAndOwner(replicationId,
                                details.peerSite, OwnerUtils.buildOwner(details.org, runtimeConfig.localSite()));
        } else {
            result = vmReplicationRepo.findByIdAndSourceSiteAndSourceOrg(replicationId,
                    details.peerSite, details.peerOrg, securityHolder.isPeerAdmin());
        }
        return result.orElseThrow(() -> new VmReplicationNotFoundException(replicationId));
    }

    /**
     * Delegates directly; this method adds no caller scoping.
     */
    @Override
    public ReplicationsSummary replicationsSummary(Optional<String> sourceOrg, Optional<String> destinationOrg,
            Optional<SiteType> sourceSiteType, Optional<SiteType> destSiteType) {
        return summaryService.vmReplicationsSummary(sourceOrg,
                destinationOrg, sourceSiteType, destSiteType);
    }

    /**
     * Scope comes from the given owner and admin flag, not from securityHolder, and no
     * SystemSession is opened around state lookup.
     */
    public List<SingleVmReplicationInfo> replicationsByIds(Set<String> ids, String owner, boolean isAdmin) {
        List<VmReplication> replications = vmReplicationRepo.findAllByIds(ids, owner, isAdmin);
        return replications.stream().map(r -> withState(r, isAdmin)).collect(Collectors.toList());
    }

    /**
     * Validates the settings, selects the engine from the source site and starts the matching
     * replication job. Rejected input is reported as BadUserInput naming the offending field and
     * its value.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> start(CloudReplicationSettings settings, boolean isReversed,
            Optional<String> onPremAuth) {
        // A vCloud destination must be this site, since replications into vCloud are created where
        // they land.
        if (settings.destination.isVcloudDestination()
                && !runtimeConfig.isLocalSite(settings.destination.asVcloud().site)) {
            throw new BadUserInput("site", settings.destination.asVcloud().site);
        }

        // The engine is chosen per source site, so the DM restrictions below depend on that site.
        DataEngine dataEngine = dataEngineService.selectDataEngine(settings.source.site);
        if (DataEngine.H4DM.equals(dataEngine)) {
            // DM replications must be migrations, and neither a vCloud seed VM nor a vCenter seed
            // VM may be given.
            if (!settings.isMigration) {
                log.error("Data Mover engine supports only migrations.");
                throw new BadUserInput("isMigration", settings.isMigration + "");
            }
            if (settings.destination.isVcloudVmDestination()) {
                log.error("Data Mover engine does not support seeding.");
                throw new BadUserInput("settings.destination.seedVmId",
                    settings.destination.asVm().seedVmId);
            }
            if (settings.destination.isVcVmDestination()) {
                log.error("Data Mover engine does not support seeding.");
                throw new BadUserInput("settings.destination.seedVm.moId",
                    settings.destination.asVcVm().seedVm.moId);
            }
            // DM-based replications to a vCenter site require all of its replicators at API version 4.6 or later.
            if (settings.destination.isVcDestination()) {
                try (ManagerClient mgr = managerConnector.acquire()) {
                    List<ReplicatorInfo> onpremReplicators = mgr.listReplicators(Optional.of(List.of(settings.destination.getSite())));
                    // A missing or empty replicator list also fails, so a destination site without
                    // replicators cannot start a DM job.
                    if (CollectionUtil.isNullOrEmpty(onpremReplicators) ||
                            onpremReplicators.stream().anyMatch(r -> !ApiVersion.isValidSince("4.6", r.apiVersion))) {
                        throw new com.vmware.h4.exceptions.common.UnsupportedOperationException();
                    }
                    return jobFactory.startDmVcReplicationJob(settings, onPremAuth);
                }
            }
            return jobFactory.startDmVmReplicationJob(settings, onPremAuth);
        } else {
            // Non-DM engines pass isReversed through and split only on whether the destination is
            // a vCenter site.
            return settings.destination.isVcDestination() ?
                        jobFactory.startVcReplicationJob(settings, isReversed, onPremAuth) :
                        jobFactory.startVmReplicationJob(settings, isReversed, onPremAuth);
        }
    }

    /**
     * Works only for non-DM replications; the settings type picks the vCenter or vCloud failover
     * job.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> failover(String replicationId,
                                                            VmReplicationFailoverSettings failoverSettings) {
        validateHbrBasedReplication(replicationId);
        if (failoverSettings.isVcVmSettings()) {
            return jobFactory.failoverVcReplicationJob(replicationId,
                    failoverSettings.asVcVmSettings());
        }
        return jobFactory.failoverVmReplicationJob(replicationId,
                failoverSettings.asVcloudVmSettings());
    }

    /**
     * Allowed for both engines. The repository decides DM versus other, the settings type decides
     * vCenter versus vCloud, and these pick one of four jobs.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> migrate(String replicationId,
                                                      VmReplicationPlannedMigrationSettings vmMigrationSettings){
        boolean isDmBased = vmReplicationRepo.isDmBasedReplication(replicationId);
        boolean isC2V = vmMigrationSettings.isVcVmSettings();
        if (isC2V) {
            return isDmBased ?
                    jobFactory.dmVcPlannedMigrationJob(replicationId, vmMigrationSettings.asVcVmSettings()) :
                    jobFactory.vcPlannedMigrationJob(replicationId, vmMigrationSettings.asVcVmSettings());
        }
        return isDmBased ?
                jobFactory.migrateDmVmReplication(replicationId, vmMigrationSettings.asVcloudVmSettings()) :
                jobFactory.vmPlannedMigrationJob(replicationId, vmMigrationSettings.asVcloudVmSettings());
    }

    /**
     * Non-DM only; vCloud VM settings select the vCloud job, and any other settings the vCenter
     * job.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> failoverTest(String replicationId,
            VmReplicationFailoverTestSettings vmFailoverTestSettings) {
        validateHbrBasedReplication(replicationId);

        return vmFailoverTestSettings.isVcloudVmSettings() ?
                jobFactory.failoverTestVmReplicationJob(replicationId,
                        vmFailoverTestSettings.asVcloudVmSettings()) :
                jobFactory.failoverTestVcReplicationJob(replicationId,
                        vmFailoverTestSettings.asVcVmSettings());
    }

    /**
     * No settings are passed here, so the vCenter-or-vCloud choice comes from the stored
     * replication.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> cleanupFailoverTest(String replicationId) {
        validateHbrBasedReplication(replicationId);
        return vmReplicationRepo.isVcenterReplication(replicationId) ?
                jobFactory.failoverTestCleanupVcReplicationJob(replicationId) :
                jobFactory.failoverTestCleanupVmReplicationJob(replicationId);
    }

    /**
     * Allowed for both engines; both the engine and the vCenter flag are read from the repository,
     * selecting one of four stop jobs.
     */
    @Override
    public C4ApiTask<Void> stop(String replicationId) {
        boolean isDmBased = vmReplicationRepo.isDmBasedReplication(replicationId);
        boolean isC2V = vmReplicationRepo.isVcenterReplication(replicationId);
        if (isC2V) {
            return isDmBased ?
                    jobFactory.stopDmVcReplicationJob(replicationId) :
                    jobFactory.stopVcReplicationJob(replicationId);
        }
        return isDmBased ?
                jobFactory.stopDmVmReplication(replicationId) :
                jobFactory.stopVmReplicationJob(replicationId);
    }

    /**
     * Non-DM only; the same job is used whether or not the destination is vCenter.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> pause(String replicationId) {
        validateHbrBasedReplication(replicationId);
        return jobFactory.pauseVmReplicationJob(replicationId);
    }

    /**
     * Non-DM only; resumes through a single job type.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> resume(String replicationId) {
        validateHbrBasedReplication(replicationId);
        return jobFactory.resumeVmReplicationJob(replicationId);
    }

    /**
     * Non-DM only; triggers a sync job for the replication.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> sync(String replicationId) {
        validateHbrBasedReplication(replicationId);
        return jobFactory.syncVmReplicationJob(replicationId);
    }

    /**
     * The engine check runs before the scoped load. Peer callers read instances inside a
     * SystemSession.
     */
    @Override
    public List<ReplicationInstance> instances(String replicationId) {
        validateHbrBasedReplication(replicationId);
        VmReplication replication = loadReplication(replicationId);
        if (securityHolder.isPeer()) {
            try (SystemSession unused = new SystemSession()) {
                return vmReplicationInstanceProvider.getVmReplicationInstances(replication);
            }
        } else {
            return vmReplicationInstanceProvider.getVmReplicationInstances(replication);
        }
    }

    /**
     * Same order as instances: engine check, scoped load, then the hardware read, inside a
     * SystemSession for peers.
     */
    @Override
    public VirtualHardware virtualHardware(String replicationId) {
        validateHbrBasedReplication(replicationId);
        VmReplication replication = loadReplication(replicationId);
        if (securityHolder.isPeer()) {
            try (SystemSession unused = new SystemSession()) {
                return virtualHardwareProvider.virtualHardware(replication);
            }
        } else {
            return virtualHardwareProvider.virtualHardware(replication);
        }
    }

    /**
     * Returns an entry for every requested id: each starts as VirtualHardware.EMPTY and is
     * replaced only when the caller can see the replication and the manager reports hardware for
     * it. Example: ids {a,b} with only a visible as manager id m1: the manager is asked for {m1},
     * giving {a: hardware, b: EMPTY}.
     */
    @Override
    public Map<String, VirtualHardware> bulkVirtualHardware(Set<String> replicationIds) {
        Map<String, VirtualHardware> result = new HashMap<>();
        replicationIds.forEach(id -> result.put(id, VirtualHardware.EMPTY));

        // The repository returns C4 id to manager id; it is inverted here because the manager's
        // answer is keyed by manager id. If two C4 ids share a manager id, only the last one is
        // kept.
        Map<String, String> h4ReplIdToC4ReplId = new HashMap<>();
        if (securityHolder.isPeer()) {
            PeerUserDetails details = securityHolder.getPeerUserDetails();
            boolean isVcPeer = vcSiteRepo.exists(details.peerSite);
            if (isVcPeer) {
                vmReplicationRepo.findManagerReplicationIdsByIdsAndAnySiteAndOwner(replicationIds,
                        details.peerSite, OwnerUtils.buildOwner(details.org, runtimeConfig.localSite()))
                        .forEach((c4ReplId, h4ReplId) -> h4ReplIdToC4ReplId.put(h4ReplId, c4ReplId));
            } else {
                vmReplicationRepo.findManagerReplicationIdsByIdsAndSourceSiteAndSourceOrg(replicationIds,
                        details.peerSite, details.peerOrg, securityHolder.isPeerAdmin())
                        .forEach((c4ReplId, h4ReplId) -> h4ReplIdToC4ReplId.put(h4ReplId, c4ReplId));
            }
        } else {
            vmReplicationRepo.findManagerReplicationIdsByIdsAndOwner(replicationIds, securityHolder.getPrincipal(),
                    securityHolder.isAdmin()).forEach((c4ReplId, h4ReplId) -> h4ReplIdToC4ReplId.put(h4ReplId, c4ReplId));
        }
        // Skips the manager call entirely when none of the ids is visible to the caller.
        if (h4ReplIdToC4ReplId.isEmpty()) {
            return result;
        }

        Map<String, VirtualHardware> h4ReplIdToVirtualHardware;
        if (securityHolder.isPeer()) {
            try (SystemSession unused = new SystemSession()) {
                h4ReplIdToVirtualHardware = virtualHardwareProvider.bulkVirtualHardware(h4ReplIdToC4ReplId.keySet());
            }
        } else {
            h4ReplIdToVirtualHardware = virtualHardwareProvider.bulkVirtualHardware(h4ReplIdToC4ReplId.keySet());
        }
        h4ReplIdToVirtualHardware.forEach((h4ReplId, virtualHardware) ->
            result.put(h4ReplIdToC4ReplId.get(h4ReplId), virtualHardware));
        return result;
    }


    /**
     * Non-DM only; reversal is a single job type.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> reverse(String replicationId) {
        validateHbrBasedReplication(replicationId);
        return jobFactory.reverseVmReplicationJob(replicationId);
    }

    /**
     * Non-DM only; the stored replication decides between the vCenter and vCloud reconfigure jobs.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> vmReconfigure(String replicationId,
            C4ReplicationReconfigureSettings settings) {
        validateHbrBasedReplication(replicationId);
        if (vmReplicationRepo.isVcenterReplication(replicationId)) {
            return jobFactory.reconfigureVcReplicationJob(replicationId, settings);
        }
        return jobFactory.reconfigureVmReplicationJob(replicationId, settings);
    }

    /**
     * Builds reconfigure settings whose six optional fields are empty, then sets only the new SLA
     * profile and its initial sync time. The job therefore changes nothing but the profile on the
     * listed replications, matched by old profile id and org.
     */
    @Override
    public C4ApiTask<List<SingleVmReplicationInfo>> reconfigureSlaProfile(
            C4ReplicationSlaProfileReconfigureSettings slaProfileSettings) {
        C4ReplicationReconfigureSettings settings = new C4ReplicationReconfigureSettings(Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
        SlaProfile slaProfile = slaProfileService.getProfile(slaProfileSettings.newSlaProfileId);
        settings = settings.withSlaProfile(slaProfile, slaProfileService.getInitialSyncTime(slaProfile));
        return jobFactory.vmReconfigureSlaProfileJob(slaProfileSettings.slaProfileId,
                slaProfileSettings.org, slaProfileSettings.replicationIds, settings);
    }

    /**
     * Peer callers may change ownership only when their org is System, compared
     * case-insensitively; non-peer callers skip this check.
     */
    @Override
    public SingleVmReplicationInfo vmChown(String replicationId, ChownSettings settings) {
        securityHolder.getOptionalPeerUserDetails().ifPresent(peerDetails -> {
            if (!"System".equalsIgnoreCase(peerDetails.org)) { //System user
                throw new PermissionDeniedException();
            }
        });

        // A blank or null owner in the settings assigns the replication to the calling principal.
        String owner = StringUtils.isBlank(settings.owner) ? securityHolder.getPrincipal() : settings.owner;
        VmReplication replication = loadReplication(replicationId);
        // A DM replication whose recovery is complete cannot change owner; other DM states and all
        // other engines pass.
        if (replication.dataEngine == DataEngine.H4DM && replication.recoveryState == RecoveryState.COMPLETE) {
            throw new OperationNotSupportedByDataEngineException(DataEngine.H4DM.name());
        }
        // An event is posted on success, and on failure with the exception, which is then
        // rethrown. On success the replication is reloaded through replication(), so the returned
        // view reflects the new owner.
        try {
            vmReplicationRepo.chown(replication.id, owner);
            eventsService.postEvent(() -> eventsService.buildVmChownEvent(replicationId, replication.vmName,
                           owner, null));
            return replication(replicationId);
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildVmChownEvent(replicationId, replication.vmName,
                            owner, e));
            throw e;
        }
    }

    /**
     * Non-DM only; the storage profile change runs as a job.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> applyVmStorageProfile(String replicationId,
            StorageProfileSettings settings) {
        validateHbrBasedReplication(replicationId);
        return jobFactory.applyVmStorageProfileJob(replicationId, settings);
    }

    /**
     * Targets replications by vCenter instance and datastore rather than by id, so no
     * per-replication engine check is made here.
     */
    @Override
    public C4ApiTask<List<BulkApplyStorageProfileResult>> bulkApplyVmStorageProfile(
            String vimServerInstanceUuid, String datastoreMoref, String storageProfile) {
        return jobFactory.applyBulkVmStorageProfileJob(vimServerInstanceUuid, datastoreMoref, storageProfile);
    }

    /**
     * Read straight from the repository by id, without the caller-scoped load used by most other
     * methods.
     */
    @Override
    public VmReplicationNetworkSettings getNetworkSettings(String replicationId) {
        return vmReplicationRepo.getNetworkSettings(replicationId);
    }

    @Override
    public C4ApiTask<VmReplicationNetworkSettings> replaceNetworkSettings(String replicationId,
            VmReplicationNetworkSettings networkSettings) {
        return jobFactory.updateVmNetworkSettingsJob(replicationId, networkSettings);
    }

    /**
     * Scoped by principal and admin flag only; no peer path. A source site registered as a vCenter
     * site yields a vCenter source built from server UUID and VM moref; any other yields a vCloud
     * source with the VM id.
     */
    @Override
    public ReplicationSource getSource(String replicationId) {
        Optional<VmReplication> replicationOpt = vmReplicationRepo
                .findById(replicationId, securityHolder.getPrincipal(), securityHolder.isAdmin());
        if (!replicationOpt.isPresent()) {
            throw new VmReplicationNotFoundException(replicationId);
        }

        VmReplication replication = replicationOpt.get();
        if (vcSiteRepo.exists(replication.sourceInfo.site)) {
            return new ReplicationSource.VcSourceVm(replication.sourceInfo.site, replication.sourceVimServerUuid,
                    replication.sourceVmMoref, null, replication.sourceInfo.vappName, replication.startupInfo);
        } else {
            return new ReplicationSource.VcloudSourceVm(replication.sourceInfo.site, replication.vmId, null);
        }
    }

    /**
     * When the live replication is not found, samples are taken from the deleted replication
     * record under the same scoping; if that is missing too, VmReplicationNotFoundException is
     * thrown.
     */
    @Override
    public DataPoints replicationTrafficSamples(String replicationId, Optional<Interval> interval,
                                                Optional<Long> start, Optional<Long> end) {
        validateHbrBasedReplication(replicationId);
        try {
            return trafficService.replicationSamples(loadReplication(replicationId), interval, start, end);
        } catch (VmReplicationNotFoundException e) {
            return trafficService.replicationSamples(loadDeletedReplication(replicationId), interval, start, end);
        }
    }

    /**
     * Unlike traffic samples, there is no fallback to deleted replications here.
     */
    @Override
    public DataPoints replicationDiskUsageSamples(String replicationId, Optional<Interval> interval,
                                                    Optional<Long> start, Optional<Long> end) {
        validateHbrBasedReplication(replicationId);
        return diskUsageService.replicationSamples(loadReplication(replicationId), interval, start, end);
    }

    /**
     * Non-DM only; the current traffic sample comes from the scoped replication.
     */
    @Override
    public DataPoint realtimeSample(String replicationId) {
        validateHbrBasedReplication(replicationId);
        return trafficService.realtimeSample(loadReplication(replicationId));
    }

    /**
     * Non-DM only; the list holds the disks to exclude and is passed to the job unchanged.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> reconfigureDisks(String replicationId,
            List<Integer> excludedDisks) {
        validateHbrBasedReplication(replicationId);
        return jobFactory.reconfigureDisksVmJob(replicationId, excludedDisks);
    }

    /**
     * Engine check, scoped load, then instance lookup, inside a SystemSession for peers.
     */
    @Override
    public C4ReplicationInstanceDetails instanceDetails(String replicationId, String instanceId) {
        validateHbrBasedReplication(replicationId);
        VmReplication replication = loadReplication(replicationId);
        if (securityHolder.isPeer()) {
            try (SystemSession unused = new SystemSession()) {
                return vmReplicationInstanceProvider.getVmReplicationInstance(replication, instanceId);
            }
        } else {
            return vmReplicationInstanceProvider.getVmReplicationInstance(replication, instanceId);
        }
    }

    /**
     * Same access pattern as instanceDetails; the provider pins the instance.
     */
    @Override
    public C4ReplicationInstanceDetails pinInstance(String replicationId, String instanceId) {
        validateHbrBasedReplication(replicationId);
        VmReplication replication = loadReplication(replicationId);
        if (securityHolder.isPeer()) {
            try (SystemSession unused = new SystemSession()) {
                return vmReplicationInstanceProvider.pinInstance(replication, instanceId);
            }
        } else {
            return vmReplicationInstanceProvider.pinInstance(replication, instanceId);
        }
    }

    /**
     * Same access pattern as pinInstance, reversing it.
     */
    @Override
    public C4ReplicationInstanceDetails unpinInstance(String replicationId, String instanceId) {
        validateHbrBasedReplication(replicationId);
        VmReplication replication = loadReplication(replicationId);
        if (securityHolder.isPeer()) {
            try (SystemSession unused = new SystemSession()) {
                return vmReplicationInstanceProvider.unpinInstance(replication, instanceId);
            }
        } else {
            return vmReplicationInstanceProvider.unpinInstance(replication, instanceId);
        }
    }

    /**
     * Non-DM only; pruning runs as a job.
     */
    @Override
    public C4ApiTask<Void> pruneInstance(String replicationId, String instanceId) {
        validateHbrBasedReplication(replicationId);
        return jobFactory.pruneInstanceJob(replicationId, instanceId);
    }

    /**
     * No engine check or scoped load here; the job receives only the id.
     */
    @Override
    public C4ApiTask<SingleVmReplicationInfo> configureRtVm(String replicationId) {
        return jobFactory.configureRtVm(replicationId);
    }

    /**
     * Fills in zero for every requested org VDC the repository did not count. Example: ids {A,B}
     * with repository {A:3} gives {A:3, B:0}. This writes into the map the repository returned.
     */
    @Override
    public Map<UUID, Integer> getNumberOfOngoingReplications(Set<UUID> destinationOrgVdcIds) {
        Map<UUID, Integer> ongoing = vmReplicationRepo
                .countOngoingByDestinationOrgVdcIds(destinationOrgVdcIds, securityHolder.getPrincipal(),
                                                            securityHolder.isAdmin());
        for (UUID id : destinationOrgVdcIds) {
            ongoing.putIfAbsent(id, 0);
        }
        return ongoing;
    }

    /**
     * Loaded for scope, then the manager is queried with the replication's manager id, not the C4
     * id.
     */
    @Override
    public QueryResult<TimePeriod> replicationRpoViolations(String replicationId, RpoViolationsQuery query) {
        VmReplication replication = loadReplication(replicationId);
        try (ManagerClient mgr = managerConnector.acquire()) {
            return mgr.replicationRpoViolations(replication.managerReplicationId, query);
        }
    }

    /**
     * Any missing failover or failover-test settings are taken from the replication's own guest
     * customization, tagged SOURCE. They become VmGuestCustomizationSettings.EMPTY when the
     * replication has none or source customization is suppressed; suppression maps to null, which
     * empties the Optional. Example: failover set and test null gives a test value of source
     * settings.
     */
    @Override
    public VmReplicationGuestCustomizationSettings getEffectiveGuestCustomization(String replicationId) {
        VmReplication replication = loadReplication(replicationId);
        VmReplicationGuestCustomizationSettings guestCustomization = vmReplicationRepo.getGuestCustomization(
                replicationId);
        VmGuestCustomizationSettings srcSettings = Optional.ofNullable(replication.vmGuestCustomizationSettings)
                .map(s -> s.withResolutionType("SOURCE"))
                .map(s -> runtimeConfig.isSrcGuestCustSuppressed() ? null : s)
                .orElse(VmGuestCustomizationSettings.EMPTY);
        if (guestCustomization.failoverSettings == null) {
            guestCustomization = guestCustomization.withFailoverSettings(srcSettings);
        }
        if (guestCustomization.failoverTestSettings == null) {
            guestCustomization = guestCustomization.withTestSettings(srcSettings);
        }
        return guestCustomization;
    }

    public Map<String, VmReplicationGuestCustomizationSettings> getBulkEffectiveGuestCustomization(
            List<String> replicationIds) {
        // Goes through replications(), so visibility and sanitizing follow the caller's scope.
        // Every page is collected, and an id seen twice is kept once.
        Map<String, SingleVmReplicationInfo> idToReplications = getAllPages(new VmReplicationQuery()
                .withIds(replicationIds).withOffset(0),
                q -> replications((VmReplicationQuery) q), repl -> repl.id);

        // The repository result decides which ids appear in the output. Ids that replications()
        // did not return get the EMPTY source fallback.
        Map<String, VmReplicationGuestCustomizationSettings> replIdToSettings = vmReplicationRepo
                .getBulkGuestCustomization(replicationIds);

        // Each entry is replaced with its effective value using the same rules as
        // getEffectiveGuestCustomization, but the source settings come from the fetched
        // replication view.
        replIdToSettings.entrySet().stream().forEach(r -> {
            String replId = r.getKey();
            VmReplicationGuestCustomizationSettings guestCustomization = r.getValue();
            VmGuestCustomizationSettings srcSettings = Optional.ofNullable(idToReplications.get(replId))
                    .map(repl -> repl.guestCustomization)
                    .map(s -> s.withResolutionType("SOURCE"))
                    .map(s -> runtimeConfig.isSrcGuestCustSuppressed() ? null : s)
                    .orElse(VmGuestCustomizationSettings.EMPTY);
            if (guestCustomization.failoverSettings == null) {
                guestCustomization = guestCustomization.withFailoverSettings(srcSettings);
            }
            if (guestCustomization.failoverTestSettings == null) {
                guestCustomization = guestCustomization.withTestSettings(srcSettings);
            }
            replIdToSettings.put(replId, guestCustomization);
        });
        return replIdToSettings;
    }

    /**
     * The scoped load both checks access and supplies the replication for the event. As in
     * vmChown, an event is posted on success or failure, and the result is the effective settings
     * after the update.
     */
    @Override
    public VmReplicationGuestCustomizationSettings replaceGuestCustomization(String replicationId,
            VmReplicationGuestCustomizationSettings guestCustomization) {
        VmReplication replication = loadReplication(replicationId);
        try {
            vmReplicationRepo.updateGuestCustomization(replicationId, guestCustomization);
            eventsService.postEvent(() -> eventsService.buildVmGuestCustomizationEvent(replication,
                            guestCustomization, null));
            return getEffectiveGuestCustomization(replicationId);
        } catch (Exception e) {
            eventsService.postEvent(() -> eventsService.buildVmGuestCustomizationEvent(replication,
                            guestCustomization, e));
            throw e;
        }
    }

    /**
     * Throws OperationNotSupportedByDataEngineException naming H4DM for DM-based replications;
     * callers use it to guard operations that only the other engine supports.
     */
    protected void validateHbrBasedReplication(String replicationId) {
        if (vmReplicationRepo.isDmBasedReplication(replicationId)) {
            throw new OperationNotSupportedByDataEngineException(DataEngine.H4DM.name());
        }
    }
}
