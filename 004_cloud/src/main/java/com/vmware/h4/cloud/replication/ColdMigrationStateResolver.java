/*
 * Builds the API view of a cold migration by merging a locally stored ColdMigrationInfo with the
 * matching H4DM record and with display names from several vCloud caches. resolveState lets the
 * H4DM state only veto the stored state; it never supplies a state of its own. Every H4DM-derived
 * field becomes null when no H4DM record is given. The vSphere location and datastore details are
 * filled in only for admins.
 */
package com.vmware.h4.cloud.replication;

import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationDiskInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.ColdMigrationInfo;
import com.vmware.h4.cloud.api.model.replication.coldmigration.HardwareInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VimLocation;
import com.vmware.h4.cloud.model.ColdMigrationState;
import com.vmware.h4.cloud.vcloud.DatastoreLocation;
import com.vmware.h4.cloud.vcloud.OrgCache;
import com.vmware.h4.cloud.vcloud.VcloudComputePolicyCache;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudOrgVdcCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4dm.client.ColdMigration;
import com.vmware.h4dm.client.ColdMigrationDisk;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ColdMigrationStateResolver {

    @Autowired
    protected VcloudStorageProfileCache storageProfileCache;
    @Autowired
    protected VcloudComputePolicyCache computePolicyCache;
    @Autowired
    protected VcloudOrgVdcCache orgVdcCache;
    @Autowired
    protected OrgCache orgCache;
    @Autowired
    protected VcloudDatastoreCache datastoreCache;

    /**
     * Returns UNKNOWN when H4DM has no record, reports Unknown, or the stored state is missing;
     * otherwise the stored state wins. For example, a stored NOT_STARTED with H4DM state Migrated
     * stays NOT_STARTED.
     */
    public ColdMigrationState resolveState(com.vmware.h4dm.client.ColdMigrationState dmState,
            ColdMigrationState c4State) {
        if (dmState == null || dmState == com.vmware.h4dm.client.ColdMigrationState.Unknown
                || c4State == null) {
            return ColdMigrationState.UNKNOWN;
        }

        return c4State;
    }

    /**
     * The stored record supplies identity, ownership, placement ids and recovery ids, each
     * placement id paired with a name from its cache. The H4DM record supplies machine name,
     * compression, hardware, confirmation token and last source check-in.
     */
    public ColdMigrationInfo withState(ColdMigrationInfo coldMigrationInfo, ColdMigration coldMigration,
            boolean isAdmin) {
        // Looked up only for admins and read below only inside the matching isAdmin branch, so a
        // null here is never dereferenced.
        DatastoreLocation dsLocation = isAdmin
                ? datastoreCache.getDatastoreLocation(coldMigrationInfo.vimLocation.datastore,
                        coldMigrationInfo.vimLocation.datastoreMoref)
                : null;
        // H4DM-derived fields are null when coldMigration is null, and firmware and disks have
        // their own null checks because the H4DM record may lack them. The stored state string
        // passes through ColdMigrationState.fromValue before resolveState and is returned by name.
        // orgId and vdcId are turned into strings for the name caches, so both must be non-null.
        // VimLocation merges the stored vCenter and datastore ids with the datastore name and
        // cluster from dsLocation, and is null for non-admins.
        return new ColdMigrationInfo(
                coldMigrationInfo.id,
                coldMigrationInfo.owner,
                coldMigration == null ? null : coldMigration.machineName,
                coldMigration == null ? null : coldMigration.netCompression,
                resolveState(coldMigration == null ? null : coldMigration.state,
                        ColdMigrationState.fromValue(coldMigrationInfo.state)).name(),
                new HardwareInfo(coldMigration == null || coldMigration.firmware == null ? null : coldMigration.firmware.name(),
                                coldMigration == null ? null : coldMigration.secureBoot,
                                coldMigration == null ? null : coldMigration.cpuSockets,
                                coldMigration == null ? null : coldMigration.cpuCoresPerSocket,
                                coldMigration == null ? null : coldMigration.totalMemory,
                                coldMigration == null ? null : coldMigration.nics,
                                coldMigration == null || coldMigration.disks == null ? null : coldMigration.disks.stream()
                                        .map(this::toDiskInfo)
                                        .collect(Collectors.toList())
                ),
                coldMigration == null ? null : coldMigration.confirmationToken,
                coldMigrationInfo.orgId,
                orgCache.orgName(coldMigrationInfo.orgId.toString()),
                coldMigrationInfo.vdcId,
                orgVdcCache.ovdcName(coldMigrationInfo.vdcId.toString()),
                coldMigrationInfo.storageProfileId,
                storageProfileCache.storageProfileName(coldMigrationInfo.storageProfileId),
                coldMigrationInfo.placementPolicyId,
                computePolicyCache.getPlacementPolicyName(coldMigrationInfo.placementPolicyId),
                coldMigrationInfo.sizingPolicyId,
                computePolicyCache.getSizingPolicyName(coldMigrationInfo.sizingPolicyId),
                coldMigrationInfo.delayedSync,
                coldMigrationInfo.powerOn,
                isAdmin
                        ? new VimLocation(coldMigrationInfo.vimLocation.vimServer,
                                coldMigrationInfo.vimLocation.vimServerInstanceUuid,
                                coldMigrationInfo.vimLocation.datastore,
                                coldMigrationInfo.vimLocation.datastoreMoref,
                                dsLocation.dsName,
                                dsLocation.dsClusterMoref,
                                dsLocation.dsClusterName)
                        : null,
                coldMigrationInfo.recoveredVmId,
                coldMigrationInfo.recoveredVappId,
                coldMigration == null ? null : coldMigration.lastSourceCheckin,
                coldMigrationInfo.createdAt
        );
    }

    /**
     * Copies only the id, sync offset and capacity from each H4DM disk.
     */
    protected ColdMigrationDiskInfo toDiskInfo(ColdMigrationDisk disk) {
        return new ColdMigrationDiskInfo(
                disk.id,
                disk.syncOffset,
                disk.capacity
        );
    }

}
