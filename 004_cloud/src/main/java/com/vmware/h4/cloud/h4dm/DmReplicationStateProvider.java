/*
 * Builds API info objects for VM and vApp replications. It merges locally stored replication
 * records with live state from the manager and display names from the storage-profile,
 * compute-policy and datastore caches. Batch methods fetch all manager states in one
 * `listDmReplications` call and look each one up by `managerReplicationId`. The single-VM method
 * fetches one record with `getDmReplication`. When no manager record is found, the result carries
 * no settings or state, an `UNKNOWN` connection and `RED` health. Otherwise
 * `resolveDataConnectionState` and then `resolveOverallHealth` derive the status from the manager
 * state.
 */
package com.vmware.h4.cloud.h4dm;

import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationSettings;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.vcloud.DatastoreLocation;
import com.vmware.h4.cloud.vcloud.VcloudComputePolicyCache;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.h4dm.DmReplicationInfo;
import com.vmware.h4.manager.api.h4dm.DmReplicationState;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.replication.destination.DestinationReplicationState;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.source.ProgressInfo;
import com.vmware.h4.replicator.api.replication.source.SourceReplicationState;
import com.vmware.h4.replicator.api.replication.source.SourceStateInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DmReplicationStateProvider {
    private static final Logger log = LoggerFactory.getLogger(DmReplicationStateProvider.class);

    @Autowired
    protected ManagerConnector managerConnector;
    @Autowired
    protected VmReplicationRepo vmReplicationRepo;
    @Autowired
    protected C4SecurityHolder securityHolder;
    @Autowired
    protected RuntimeConfig runtimeConfig;
    @Autowired
    protected VcloudStorageProfileCache storageProfileCache;
    @Autowired
    protected VcloudComputePolicyCache computePolicyCache;
    @Autowired
    protected VcloudDatastoreCache datastoreCache;

    /**
     * An empty input returns an immutable empty list without contacting the manager.
     */
    public List<SingleVmReplicationInfo> withState(Collection<VmReplication> replications) {
        if (replications.isEmpty()) {
            return Collections.emptyList();
        }
        final Map<String, DmReplicationInfo> replicationMap = getH4dmReplications(replications);

        return withState(replications, replicationMap);
    }

    /**
     * Output keeps the input order. Replications whose id is absent from the map, including null
     * ids, get the fallback info. A caller-supplied map must be keyed by manager replication id.
     */
    public List<SingleVmReplicationInfo> withState(Collection<VmReplication> replications, Map<String, DmReplicationInfo> h4ReplicationMap) {
        return replications.stream().map(r -> toSingleVmReplicationInfo(r, h4ReplicationMap.get(r.managerReplicationId))).collect(Collectors.toList());
    }

    /**
     * Wraps the batch form; `get(0)` holds because a one-element input yields a one-element list.
     */
    public VappReplicationInfo withChildStates(VappReplication vappReplication) {
        return withChildStates(Collections.singletonList(vappReplication)).get(0);
    }

    public List<VappReplicationInfo> withChildStates(List<VappReplication> vappReplications) {
        if (vappReplications.isEmpty()) {
            return Collections.emptyList();
        }

        // Runs one repository query per vApp, filtered by the current principal and admin flag, so
        // the children seen depend on the caller's security context.
        final List<VmReplication> children = vappReplications.stream()
                .map(r -> r.id)
                .flatMap(vappRepId -> vmReplicationRepo.findByVappReplicationId(vappRepId, securityHolder.getPrincipal(), securityHolder.isAdmin()).stream())
                .collect(Collectors.toList());

        // One manager round trip covers the children of all vApps.
        final Map<String, DmReplicationInfo> h4Replications = getH4dmReplications(children);

        // Children are grouped by their vApp replication id so each vApp can pick up its own list
        // below.
        final Map<String, List<VmReplicationInfo>> childrenWithStatesMap = new HashMap<>();
        for (VmReplication vmReplication : children) {
            List<VmReplicationInfo> replicationInfos = childrenWithStatesMap.computeIfAbsent(vmReplication.vappReplicationId, k -> new ArrayList<>());
            replicationInfos.add(toVmReplicationInfo(vmReplication, h4Replications.get(vmReplication.managerReplicationId)));
        }

        // Output follows the input order; a vApp with no visible children gets an empty child
        // list.
        return vappReplications.stream()
                .map(r -> r.toInfo())
                .map(ri -> ri.withChildren(childrenWithStatesMap.getOrDefault(ri.id, Collections.emptyList())))
                .collect(Collectors.toList());
    }

    /**
     * Null and empty ids are skipped, and collecting into a set removes duplicates. The result is
     * keyed by the id the manager returns, and ids it does not return are simply absent. The
     * client is closed on exit. Unlike the single-VM path, no exception is caught here, so manager
     * failures propagate to the caller.
     */
    private Map<String, DmReplicationInfo> getH4dmReplications(Collection<VmReplication> replications) {
        final Map<String, DmReplicationInfo> replicationMap = new HashMap<>();
        try (final ManagerClient mgr = managerConnector.acquire()) {
            final List<DmReplicationInfo> h4Replications = mgr.listDmReplications(
                    replications.stream().filter(s -> StringUtils.isNotEmpty(s.managerReplicationId)).map(s -> s.managerReplicationId).collect(Collectors.toSet()));
            for (DmReplicationInfo replication : h4Replications) {
                replicationMap.put(replication.id, replication);
            }
        }
        return replicationMap;
    }

    /**
     * Fetches one manager record.
     */
    public SingleVmReplicationInfo withState(VmReplication replication) {

        DmReplicationInfo dmReplicationInfo = null;
        try (final ManagerClient client = managerConnector.acquire()) {
            dmReplicationInfo = client.getDmReplication(replication.managerReplicationId);
        } catch (ReplicationNotFoundException e) {
            log.error("Cannot find H4 replication {} for vm replication {}", replication.managerReplicationId, replication.id, e);
        }

        return toSingleVmReplicationInfo(replication, dmReplicationInfo);
    }

    /**
     * Builds the per-child info used inside a vApp. Datastore name and cluster come from a single
     * cache location looked up by datastore name and moref.
     */
    public VmReplicationInfo toVmReplicationInfo(VmReplication vmReplication, DmReplicationInfo dmReplicationInfo) {

        DatastoreLocation loc = datastoreCache.getDatastoreLocation(vmReplication.datastore, vmReplication.datastoreMoref);

        // Fallback when the manager has no record: no settings, no source or destination state,
        // `UNKNOWN` connection and `RED` health.
        if (dmReplicationInfo == null) {
            return vmReplication.toBaseVmInfo(false, null, null, null,
                    DataConnectionState.UNKNOWN,
                    OverallHealth.RED,
                    vmReplication.destinationInfo.recoveredVappId,
                    loc.dsName,
                    loc.dsClusterMoref,
                    loc.dsClusterName,
                    storageProfileCache.storageProfileName(vmReplication.storageProfile),
                    computePolicyCache.getPlacementPolicyName(vmReplication.placementPolicy),
                    computePolicyCache.getSizingPolicyName(vmReplication.sizingPolicy),
                    storageProfileCache.storageProfileName(vmReplication.recoveredStorageProfile));
        }

        // A record whose `state` is null still reaches here. Source and destination info become
        // null, the connection resolves to `ERROR` and health to `RED`.
        final SourceStateInfo srcStateInfo = getSourceStateInfo(dmReplicationInfo.state);
        final DestinationStateInfo dstStateInfo = getDestinationStateInfo(dmReplicationInfo.state);
        final DataConnectionState dataConnState = resolveDataConnectionState(dmReplicationInfo.state);

        // Only the description, initial sync time and excluded disk keys come from the manager.
        // RPO is fixed at 24 * 60 = 1440, and the other fields are null or taken from the local
        // record.
        return vmReplication.toBaseVmInfo(false, new VmReplicationSettings(dmReplicationInfo.settings.description,
                                /* rpo= */ 24 * 60,
                                /* initialSyncStartTime= */ null,
                                /* initialSyncEndTime= */ null,
                                /* excludedNics= */ null,
                                dmReplicationInfo.settings.initialSyncTime,
                                dmReplicationInfo.settings.excludedDiskKeys,
                                /* compression= */ null,
                                vmReplication.templateSettings),
                        srcStateInfo,
                        dstStateInfo,
                        dataConnState,
                        resolveOverallHealth(dataConnState, dmReplicationInfo.state),
                        vmReplication.destinationInfo.recoveredVappId,
                        loc.dsName,
                        loc.dsClusterMoref,
                        loc.dsClusterName,
                        storageProfileCache.storageProfileName(vmReplication.storageProfile),
                        computePolicyCache.getPlacementPolicyName(vmReplication.placementPolicy),
                        computePolicyCache.getSizingPolicyName(vmReplication.sizingPolicy),
                        storageProfileCache.storageProfileName(vmReplication.recoveredStorageProfile));
    }

    /**
     * Same mapping as `toVmReplicationInfo`, but it passes per-replication maps instead of single
     * names: storage policy id to name, and datastore moref to location.
     */
    public SingleVmReplicationInfo toSingleVmReplicationInfo(VmReplication replication, DmReplicationInfo dmReplicationInfo) {

        final VcloudStorageProfileCache.ReplicationStoragePolicyNames policyNames = storageProfileCache.getReplicationStoragePolicyNames(replication);
        final VcloudDatastoreCache.ReplicationDatastoreLocation replicationDsLocations = datastoreCache.getReplicationDatastoreLocation(replication);

        // Same fallback as for vApp children.
        if (dmReplicationInfo == null) {
            return replication.toVmReplicationInfo(false, null, null, null,
                    DataConnectionState.UNKNOWN,
                    OverallHealth.RED,
                    replication.destinationInfo.recoveredVappId,
                    policyNames.idToName,
                    computePolicyCache.getPlacementPolicyName(replication.placementPolicy),
                    computePolicyCache.getSizingPolicyName(replication.sizingPolicy),
                    replicationDsLocations.moIdToLocation);
        }

        final SourceStateInfo srcStateInfo = getSourceStateInfo(dmReplicationInfo.state);
        final DestinationStateInfo dstStateInfo = getDestinationStateInfo(dmReplicationInfo.state);
        final DataConnectionState dataConnState = resolveDataConnectionState(dmReplicationInfo.state);

        // Settings are built exactly as in `toVmReplicationInfo`, with the same fixed RPO.
        return replication.toVmReplicationInfo(false, new VmReplicationSettings(dmReplicationInfo.settings.description,
                        /* rpo= */ 24 * 60,
                        /* initialSyncStartTime= */ null,
                        /* initialSyncEndTime= */ null,
                        /* excludedNics= */ null,
                        dmReplicationInfo.settings.initialSyncTime,
                        dmReplicationInfo.settings.excludedDiskKeys,
                        /* compression= */ null,
                        replication.templateSettings),
                    srcStateInfo,
                    dstStateInfo,
                    dataConnState,
                    resolveOverallHealth(dataConnState, dmReplicationInfo.state),
                    replication.destinationInfo.recoveredVappId,
                    policyNames.idToName,
                    computePolicyCache.getPlacementPolicyName(replication.placementPolicy),
                    computePolicyCache.getSizingPolicyName(replication.sizingPolicy),
                    replicationDsLocations.moIdToLocation);
     }

    /**
     * Carries the manager's state value and, when present, its sync progress. The other progress
     * fields are filled with -1L or null.
     */
    protected SourceStateInfo getSourceStateInfo(DmReplicationState state) {
        if (state == null) {
            return null;
        }

        // Without sync progress, the source info has no progress object at all.
        final ProgressInfo progressInfo = state.syncProgress == null ? null : new ProgressInfo(state.syncProgress, -1L, -1L, null, null);
        return new SourceStateInfo(state.state, progressInfo, 0L);
    }

    /**
     * Only `recoveryInfo` and `lastError` come from the manager state; the destination state
     * itself is always `unknown`.
     */
    protected DestinationStateInfo getDestinationStateInfo(DmReplicationState state) {
        if (state == null) {
            return null;
        }

        return new DestinationStateInfo(-1, null, DestinationReplicationState.State.unknown, state.recoveryInfo, state.lastError, 0L, Collections.emptyList(), -1L, false);
    }

    /**
     * The checks are ordered by precedence. A completed recovery wins even when an error is
     * recorded, and active syncing wins over an error. For example, `syncing` with a `lastError`
     * gives `SYNCING`, while any other state with a `lastError` gives `ERROR`. `OK` needs both
     * recovery info and a state value; everything else is `UNKNOWN`.
     */
    public DataConnectionState resolveDataConnectionState(DmReplicationState state) {
        if (state == null) {
            return DataConnectionState.ERROR;
        }
        if (state.recoveryInfo != null && RecoveryState.COMPLETE == state.recoveryInfo.recoveryState) {
            return DataConnectionState.FINISHED;
        }
        if (SourceReplicationState.State.syncing == state.state) {
            return DataConnectionState.SYNCING;
        }
        if (state.lastError != null) {
            return DataConnectionState.ERROR;
        }
        if (state.recoveryInfo != null && state.state != null) {
            return DataConnectionState.OK;
        }
        return DataConnectionState.UNKNOWN;
    }

    /**
     * `FINISHED` and `OK` give `GREEN`. `SYNCING` gives `YELLOW` with a recorded error and `GREEN`
     * without one. `ERROR` and `UNKNOWN` give `RED`. `state` is read only on the `SYNCING` branch,
     * which `resolveDataConnectionState` returns only for a non-null state.
     */
    public OverallHealth resolveOverallHealth(DataConnectionState dataConnState, DmReplicationState state) {
        if (DataConnectionState.FINISHED == dataConnState || DataConnectionState.OK == dataConnState) {
            return OverallHealth.GREEN;
        } else if (DataConnectionState.SYNCING == dataConnState) {
            if (state.lastError != null) {
                return OverallHealth.YELLOW;
            } else {
                return OverallHealth.GREEN;
            }
        }
        return OverallHealth.RED;
    }
}
