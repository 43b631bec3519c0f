/*
 * Base class for jobs on single-VM replications that adds three helpers: the owner string used
 * when acquiring a manager client, a sanitized view of a replication's current state, and storing
 * a state update for the source peer. Admin and non-admin callers take different paths through the
 * owner and sanitizing helpers.
 */
package com.vmware.h4.cloud.job.vc;

import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.job.C4ReplicationBaseJob;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.service.PeerReplicationInfoService;
import com.vmware.h4.cloud.util.OwnerUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class VcBaseJob extends C4ReplicationBaseJob {

    @Autowired
    protected PeerReplicationInfoService peerReplicationInfoService;

    /**
     * Owner used to acquire a manager client for the replication.
     */
    @Override
    protected String replicationOwner(VappReplication replication) {
        // A non-admin caller acts as itself, so its principal is the owner. An admin gets an owner
        // built from the replication source's org and site.
        if (!securityHolder.isAdmin()) {
            return securityHolder.getPrincipal();
        } else {
            return OwnerUtils.buildOwner(replication.source.org, replication.source.site);
        }
    }

    /**
     * Combines stored state with the replication, then sanitizes it according to whether the
     * caller is an admin.
     */
    protected SingleVmReplicationInfo replicationInfo(VmReplication replication) {
        return replicationStateProvider.withState(replication).sanitized(securityHolder.isAdmin());
    }

    /**
     * Wraps the info and update type into a PeerReplicationInfo and hands it to the peer service
     * to store.
     */
    protected void updateSourcePeer(SingleVmReplicationInfo replicationInfo, PeerReplicationInfo.UpdateType updateType) {
        peerReplicationInfoService.storeState(new PeerReplicationInfo(replicationInfo, updateType));
    }
}
