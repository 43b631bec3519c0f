/*
 * Holds two storage-profile lookups. The first maps profile id to name, filled by a bulk refresh
 * or by single updates. The second maps a (vCenter server id, vDC storage profile id) pair to a
 * vSphere storage profile moRef and is filled lazily. On a miss, the moRef lookup queries the
 * vCloud admin API and matches on the profile name among that vCenter's profiles. Unmatched names
 * are remembered as Optional.empty(). The replication helper reads only the name map.
 */
package com.vmware.h4.cloud.vcloud;

import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.exceptions.common.StorageProfileNotFoundException;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminOrgVdcStorageProfileRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VMWStorageProfileType;
import com.vmware.vcloud.api.rest.schema_v1_5.extension.VMWStorageProfilesType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VcloudStorageProfileCache {
    private static final Logger log = LoggerFactory.getLogger(VcloudStorageProfileCache.class);

    @Autowired
    protected VcloudConnector vcloudConnector;

    @Autowired
    protected LocalVcloudInventoryService vcloudInventoryService;

    /**
     * Used to determine the storage profile name
     */
    protected volatile Map<String, String> storageProfiles = new ConcurrentHashMap<>();

    /**
     * Used to determine a storage profile moref on behalf of vdc storage profile object
     */
    protected volatile Map<VdcStorageProfileId, Optional<String>> vdcProfileToMoId = new ConcurrentHashMap<>();

    public void updateProfile(String id, String name) {
        storageProfiles.put(id, name);
    }

    public void profiles(List<QueryResultAdminOrgVdcStorageProfileRecordType> profiles) {
        // Built aside and then swapped, so readers see either the old or the new map in full.
        // Entries added through updateProfile are dropped unless they appear in the list.
        Map<String, String> result = new ConcurrentHashMap<>();
        for (QueryResultAdminOrgVdcStorageProfileRecordType profile : profiles) {
            result.put(VcdApiUtil.urn2id(profile.getId()), profile.getName());
        }
        storageProfiles = result;
        log.debug("Total vcloud storage profiles: {}", storageProfiles.size());
    }

    public String storageProfileName(String storageProfile) {
        return storageProfile != null ? storageProfiles.get(storageProfile) : null;
    }

    /**
     * Order on a miss: look up the vDC profile record by id, take its name, list the vCenter's
     * storage profiles, and match them by name. The admin client is closed by try-with-resources
     * on every path. A missing vDC profile throws StorageProfileNotFoundException and is not
     * cached, so the next call queries again.
     */
    public String getStorageProfileMoref(String vimServerId, String vdcStorageProfile) {
        // a cached Optional.empty() means the lookup already failed
        Optional<String> moId = vdcProfileToMoId.get(new VdcStorageProfileId(vimServerId, vdcStorageProfile));
        if (moId != null) {
            return moId.isPresent() ? moId.get() : null;
        }
        try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
            Optional<QueryResultAdminOrgVdcStorageProfileRecordType> spRecord = vcloudInventoryService.findFirstAdmin(
                    QueryType.ADMIN_ORGVDC_STORAGEPROFILE,
                    QueryFormat.IDRECORDS,
                    "id==" + vdcStorageProfile);

            if (spRecord.isEmpty()) {
                throw new StorageProfileNotFoundException(vdcStorageProfile);
            }

            String vdcStorageProfileName = spRecord.get().getName();
            VMWStorageProfilesType storageProfiles = vcd.getVimStorageProfiles(vimServerId);
            // Case-sensitive exact match on name; if several profiles share the name, the first
            // one listed wins.
            Optional<VMWStorageProfileType> vimStorageProfile = storageProfiles.getVMWStorageProfile().stream()
                    .filter(sp -> vdcStorageProfileName.equals(sp.getName())).findFirst();

            if (vimStorageProfile.isEmpty()) {
                log.warn("Unable to find Vim storage profile for vcd storage profile {}-{}", vdcStorageProfile, vdcStorageProfileName);
                // Caching the miss stops later calls from repeating both remote queries for the
                // same pair. This class never removes entries from this map.
                vdcProfileToMoId.put(new VdcStorageProfileId(vimServerId, vdcStorageProfile), Optional.empty());
                return null;
            }

            vdcProfileToMoId.put(new VdcStorageProfileId(vimServerId, vdcStorageProfile), Optional.of(vimStorageProfile.get().getMoRef()));
            return vimStorageProfile.get().getMoRef();
        }
    }

    public ReplicationStoragePolicyNames getReplicationStoragePolicyNames(VmReplication vmReplication) {
        ReplicationStoragePolicyNames spNames = new ReplicationStoragePolicyNames();

        // Collects the names for every disk profile, the VM's profile and, if set, the recovered
        // profile, each id stored once. A null disk or VM profile id becomes a null key with a
        // null name, because storageProfileName(null) returns null.
        vmReplication.replicationDisks.forEach(d -> spNames.idToName.putIfAbsent(d.storageProfile, storageProfileName(d.storageProfile)));
        spNames.idToName.putIfAbsent(vmReplication.storageProfile, storageProfileName(vmReplication.storageProfile));

        if (vmReplication.recoveredStorageProfile != null) {
            spNames.idToName.putIfAbsent(vmReplication.recoveredStorageProfile, storageProfileName(vmReplication.recoveredStorageProfile));
        }
        return spNames;
    }

    /**
     * Cache key compared on both fields through Objects.equals and Objects.hash, so null fields
     * are allowed and equal one another.
     */
    private static class VdcStorageProfileId {
        public String vimServerUuid;
        public String policyId;

        public VdcStorageProfileId(String vimServerUuid, String policyId) {
            this.vimServerUuid = vimServerUuid;
            this.policyId = policyId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VdcStorageProfileId that = (VdcStorageProfileId) o;
            return Objects.equals(vimServerUuid, that.vimServerUuid) && Objects.equals(policyId, that.policyId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(vimServerUuid, policyId);
        }
    }

    public class ReplicationStoragePolicyNames {
        public final Map<String, String> idToName = new HashMap<>();
    }
}
