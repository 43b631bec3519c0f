/*
 * Keeps an in-memory view of vCloud datastores, keyed by the id taken from each record's URN, and
 * uses it to describe where a replication's disks are placed. updateDatastores rebuilds that view
 * from a full query: it refreshes the datastore and raw-record maps entry by entry, drops ids
 * missing from the batch, and swaps in a new index from cluster moRef to id. Cluster membership
 * lists arrive separately through updateClusterMemberCache, so member lookups only work once both
 * updates have run. Whole-map swaps reach readers through volatile fields, while the per-id maps
 * are concurrent maps changed in place.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.h4.cloud.api.model.Datastore;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.common.api.DatastoreInfo;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultDatastoreRecordType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class VcloudDatastoreCache {
    private static final Logger log = LoggerFactory.getLogger(VcloudDatastoreCache.class);

    /**
     * Used to determine vcloud DatastoreId on behalf of moRef
     */
    protected volatile Map<String, String> clusterDatastoreIds = Collections.emptyMap();

    /**
     * Datastores that belong to individual clusters (cluster datastoreId -> datastore[])
     */
    protected volatile Map<String, List<DatastoreInfo>> clusterMembers = Collections.emptyMap();

    /**
     * Cache an original datastore record to determine datastore stats has been changed; vcloudId -> queryRecord
     */
    protected Map<String, QueryResultDatastoreRecordType> datastoreRecords = new ConcurrentHashMap<>();

    /**
     * Cache datastores; vcloudId -> datastore
     */
    protected Map<String, Datastore> datastores = new ConcurrentHashMap<>();

    /**
     * Treats the key set of recordToDatastoreMap as the complete current inventory. Ids not
     * present in it are evicted at the end. vimServerInstanceUuids maps a vCenter id, as produced
     * by urn2id, to its instance uuid.
     */
    public void updateDatastores(final Map<String, String> vimServerInstanceUuids, Map<QueryResultDatastoreRecordType, Datastore> recordToDatastoreMap) {
        Set<String> recordIds = new HashSet<>();
        Map<String, String> resultIds = new HashMap<>();

        for (QueryResultDatastoreRecordType datastore : recordToDatastoreMap.keySet()) {
            recordIds.add(VcdApiUtil.urn2id(datastore.getId()));

            // index cluster datastore ids (moRef -> id)
            String datastoreMoRef = datastore.getMoref();
            // Only datastore clusters, whose moRef starts with "group-" and which carry a vCenter
            // reference, go into the moRef index. Plain datastores can be found only by vcloud id.
            if (datastoreMoRef.startsWith("group-") && datastore.getVc() != null) {
                String vimServerId = VcdApiUtil.urn2id(datastore.getVc());
                String vimServerInstanceUuid = vimServerInstanceUuids.get(vimServerId);
                // If the vCenter id has no uuid in vimServerInstanceUuids, string concatenation
                // turns the null into "null". Moref "group-p5" then becomes the key
                // "group-p5,null".
                resultIds.put(createKey(vimServerInstanceUuid, datastoreMoRef), VcdApiUtil.urn2id(datastore.getId()));
            }

            datastores.put(VcdApiUtil.urn2id(datastore.getId()), recordToDatastoreMap.get(datastore));
            datastoreRecords.put(VcdApiUtil.urn2id(datastore.getId()), datastore);
        }
        // The index is built aside and assigned once, so readers see either the old or the new map
        // in full. Clusters absent from this batch drop out of it.
        clusterDatastoreIds = resultIds;
        log.debug("Total vcloud datastores: {}", recordIds.size());

        // filter out stale datastores
        datastores.entrySet().removeIf(entry -> !recordIds.contains(entry.getKey()));
        datastoreRecords.entrySet().removeIf(entry -> !recordIds.contains(entry.getKey()));
    }

    public void updateClusterMemberCache(Map<String, List<DatastoreInfo>> memberCache) {
        clusterMembers = memberCache;
    }

    public Datastore getDatastore(String datastoreId) {
        return datastoreId != null ? datastores.get(datastoreId) : null;
    }

    /**
     * Get datastore cluster members by vcloud id
     *
     * @param datastoreId vcd datastore id
     * @return datastore list belonging to the provided cluster
     */
    protected List<DatastoreInfo> getClusterMembers(String datastoreId) {
        // A blank or unknown id, or one whose members were never supplied, gives an empty list
        // rather than null.
        List<DatastoreInfo> members = StringUtils.isBlank(datastoreId) ? null : clusterMembers.get(datastoreId);
        return members == null ? Collections.emptyList() : members;
    }

    /**
     * Get datastore cluster members by vim instance uuid + datastore cluster mo_ref
     *
     * @param vimInstanceUuid vim instance uuid
     * @param dsClusterRef mo_ref of the target datastore cluster
     * @return datastore list belonging to the provided cluster
     */
    public List<DatastoreInfo> getClusterMembers(String vimInstanceUuid, String dsClusterRef) {
        // Reverse lookup over all cached datastores by moRef and vCenter instance uuid. If several
        // match, findAny returns any one of them. If none match, the null id leads to an empty
        // member list.
        String datastoreId = datastores.values().stream()
                .filter(ds -> ds.moRef.equals(dsClusterRef) && ds.vimServerInstanceUuid.equals(vimInstanceUuid))
                .map(ds -> ds.id).findAny().orElse(null);

        return getClusterMembers(datastoreId);
    }

    /**
     * Unknown ids give a location with all three parts null. For a cluster, the result holds the
     * name of the member whose moRef equals dsMoref, plus the cluster's name and moRef. For a
     * plain datastore it holds only that datastore's name.
     */
    public DatastoreLocation getDatastoreLocation(String datastoreId, String dsMoref) {
        Datastore datastore = getDatastore(datastoreId);
        if (datastore == null) {
            return new DatastoreLocation(null, null, null);
        }
        if (datastore.moRef.startsWith("group-")) {
            String dsName = getClusterMembers(datastoreId).stream()
                    .filter(ds -> ds.moRef.equals(dsMoref))
                    .map(ds -> ds.name)
                    .findAny()
                    .orElse(null);

            return new DatastoreLocation(dsName, datastore.name, datastore.moRef);
        } else {
            return new DatastoreLocation(datastore.name, null, null);
        }
    }

    public String getClusterDatastoreId(String vimServerInstanceUuid, String datastoreMoRef) {
        return clusterDatastoreIds.get(createKey(vimServerInstanceUuid, datastoreMoRef));
    }

    public List<Datastore> getDatastores() {
        return new ArrayList<>(datastores.values());
    }

    /**
     * Returns true when no record is cached for the id, or when any of the total, used or
     * provisioned MB figures differ. For example, used storage going from 100 to 120 counts as a
     * change. Other record fields are not compared.
     */
    public boolean isDatastoreChanged(QueryResultDatastoreRecordType newDatastore) {
        QueryResultDatastoreRecordType cachedDatastore = datastoreRecords.get(VcdApiUtil.urn2id(newDatastore.getId()));
        return cachedDatastore == null ||
                !Objects.equals(cachedDatastore.getStorageMB(), newDatastore.getStorageMB()) ||
                !Objects.equals(cachedDatastore.getStorageUsedMB(), newDatastore.getStorageUsedMB()) ||
                !Objects.equals(cachedDatastore.getProvisionedStorageMB(), newDatastore.getProvisionedStorageMB());
    }

    /**
     * Returns a map for disk datastore names
     *
     * @param vmReplication vm replication model
     * @return disk locations
     */
    public ReplicationDatastoreLocation getReplicationDatastoreLocation(VmReplication vmReplication) {
        ReplicationDatastoreLocation dsLocations = new ReplicationDatastoreLocation();
        // Entries are keyed by datastore moref, and putIfAbsent keeps the first location seen. So
        // the VM's own datastore is added only when no disk already used the same moref.
        vmReplication.replicationDisks.forEach(d ->
                dsLocations.moIdToLocation.putIfAbsent(d.datastoreMoref, getDatastoreLocation(d.datastore, d.datastoreMoref)));
        dsLocations.moIdToLocation.putIfAbsent(vmReplication.datastoreMoref, getDatastoreLocation(vmReplication.datastore, vmReplication.datastoreMoref));
        return dsLocations;
    }

    /**
     * Key format is moRef + "," + uuid. Indexing and lookup must both go through this method, or
     * their keys will not match.
     */
    private static String createKey(String vimServerInstanceUuid, String datastoreMoRef) {
        return datastoreMoRef + "," + vimServerInstanceUuid;
    }

    public static class ReplicationDatastoreLocation {
        public final Map<String, DatastoreLocation> moIdToLocation = new HashMap<>();
    }
}
