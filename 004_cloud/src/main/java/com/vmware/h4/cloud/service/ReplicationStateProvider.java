/*
 * Joins locally stored VM and vApp replication records with the live state the manager reports,
 * producing the info objects returned to callers. A single lookup asks the manager for one
 * replication. A bulk lookup makes one listReplications call with the de-duplicated non-empty
 * manager ids and indexes the answer by id. Each record is then converted by
 * toSingleVmReplicationInfo, which fills in storage policy names, datastore locations and compute
 * policy names from caches. When no manager state was found, it falls back to an unpaused result
 * with UNKNOWN connection and RED health. vApp results carry their child VM infos, grouped by vApp
 * replication id.
 */
package com.vmware.h4.cloud.service;

import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationSettings;
import com.vmware.h4.cloud.config.RuntimeConfig;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.VmReplicationRepo;
import com.vmware.h4.cloud.security.C4SecurityHolder;
import com.vmware.h4.cloud.vcloud.VcloudComputePolicyCache;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.manager.api.exceptions.ReplicationNotFoundException;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.client.ManagerClient;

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
public class ReplicationStateProvider {
    private static final Logger log = LoggerFactory.getLogger(ReplicationStateProvider.class);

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

    public SingleVmReplicationInfo withState(VmReplication replication) {
        ReplicationInfo h4Info = null;
        // The manager client is closed on leaving the block, and only ReplicationNotFoundException
        // is caught, so other manager failures reach the caller.
        try (ManagerClient mgr = managerConnector.acquire()) {
            h4Info = mgr.getReplication(replication.managerReplicationId);
        } catch (ReplicationNotFoundException e) {
            log.error("Cannot find H4 replication {} for vm replication {}",
                    replication.managerReplicationId, replication.id, e);
        }
        return toSingleVmReplicationInfo(replication, h4Info);
    }


    public List<SingleVmReplicationInfo> withState(Collection<VmReplication> replications) {
        // Empty input returns at once, without acquiring a manager client.
        if (replications.isEmpty()) return Collections.emptyList();

        Map<String, ReplicationInfo> replicationMap = getH4Replications(replications);

        return withState(replications, replicationMap);
    }

    /**
     * Lets a caller reuse one manager lookup. A record whose manager id is empty or absent from
     * the map gets null state and so the RED fallback.
     */
    public List<SingleVmReplicationInfo> withState(Collection<VmReplication> replications,
                                             Map<String, ReplicationInfo> h4ReplicationMap) {
        return replications.stream().map(r ->
                toSingleVmReplicationInfo(r,h4ReplicationMap.get(r.managerReplicationId))).collect(Collectors.toList());
    }

    public VappReplicationInfo withChildStates(VappReplication vappReplication) {
        // The list overload maps each input vApp to exactly one result in input order, so index 0
        // is this vApp's info.
        List<VappReplicationInfo> singleResult = withChildStates(Collections.singletonList(vappReplication));
        return singleResult.get(0);
    }

    public List<VappReplicationInfo> withChildStates(List<VappReplication> vappReplications) {
        if (vappReplications.isEmpty()) return Collections.emptyList();

        //collect all vm replications of the given vapp replications
        List<VmReplication> children =
                vappReplications.stream().map(r -> r.id)
                        .flatMap(vappRepId -> vmReplicationRepo
                                .findByVappReplicationId(vappRepId, securityHolder.getPrincipal(), securityHolder.isAdmin()).stream())
                        .collect(Collectors.toList());

        // Children were found per vApp through the repo, which is passed the caller's principal
        // and admin flag; all of them then share one manager call.
        Map<String, ReplicationInfo> h4Replications = getH4Replications(children);

        //make a map of vapp-replication-id -> {vm-replication-infos}
        Map<String, List<VmReplicationInfo>> childrenWithStatesMap = new HashMap<>();
        for (VmReplication vmReplication : children) {
            // Groups by the child's vappReplicationId; for example, children c1 and c2 of vApp A
            // and c3 of vApp B give {A:[c1,c2], B:[c3]}.
            List<VmReplicationInfo> replicationInfos = childrenWithStatesMap.computeIfAbsent(vmReplication.vappReplicationId, k -> new ArrayList<>());
            SingleVmReplicationInfo info = toSingleVmReplicationInfo(vmReplication, h4Replications.get(vmReplication.managerReplicationId));
            replicationInfos.add(info.toVmReplicationInfo());
        }

        // Each vApp keeps its input position, and a vApp with no grouped children gets an empty
        // child list rather than null.
        return vappReplications.stream().map(r -> r.toInfo())
            .map(ri -> ri.withChildren(childrenWithStatesMap.getOrDefault(ri.id, Collections.emptyList())))
            .collect(Collectors.toList());

    }

    /**
     * Records without a manager id are filtered out, and repeated ids collapse in the set, so
     * three records sharing id m1 send m1 once.
     */
    private Map<String,ReplicationInfo> getH4Replications(Collection<VmReplication> replications) {
        Map<String,ReplicationInfo> replicationMap = new HashMap<>();

        try (ManagerClient mgr = managerConnector.acquire()) {
            List<ReplicationInfo> h4Replications =
                    mgr.listReplications(replications.stream()
                            .filter(s -> StringUtils.isNotEmpty(s.managerReplicationId))
                            .map(s -> s.managerReplicationId)
                            .collect(Collectors.toSet()));

            for (ReplicationInfo replication: h4Replications) {
                // Keyed by the manager's id, so lookups by VmReplication.managerReplicationId
                // match; ids the manager does not return are simply absent from the map.
                replicationMap.put(replication.id,replication);
            }
        }

        return replicationMap;
    }

    private SingleVmReplicationInfo toSingleVmReplicationInfo(VmReplication replication, ReplicationInfo h4Info) {
        // The cache lookups run whether or not manager state exists, so both branches report the
        // same storage, datastore and compute policy data.
        VcloudStorageProfileCache.ReplicationStoragePolicyNames policyNames = storageProfileCache.getReplicationStoragePolicyNames(replication);
        VcloudDatastoreCache.ReplicationDatastoreLocation replicationDsLocations =  datastoreCache.getReplicationDatastoreLocation(replication);

        if (h4Info == null) {

            // No manager state: not paused, no settings, no source or destination state, UNKNOWN
            // data connection and RED health.
            return replication.toVmReplicationInfo(false,null,null,null,DataConnectionState.UNKNOWN,OverallHealth.RED,
                            replication.destinationInfo.recoveredVappId,policyNames.idToName,
                            computePolicyCache.getPlacementPolicyName(replication.placementPolicy),
                            computePolicyCache.getSizingPolicyName(replication.sizingPolicy),
                                    replicationDsLocations.moIdToLocation);
        }

        // The settings combine the manager's replication settings with the record's own template
        // settings.
        return replication.toVmReplicationInfo(h4Info.isPaused,
                new VmReplicationSettings(h4Info.settings,replication.templateSettings),
                h4Info.sourceState,h4Info.destinationState,h4Info.dataConnectionState,
                h4Info.overallHealth,replication.destinationInfo.recoveredVappId,policyNames.idToName,
                computePolicyCache.getPlacementPolicyName(replication.placementPolicy),
                computePolicyCache.getSizingPolicyName(replication.sizingPolicy),
                replicationDsLocations.moIdToLocation);
    }
}
