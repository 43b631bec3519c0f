/*
 * Reconfigures a VM replication as VmReconfigureJob does, except that the replication policy it
 * supplies is always ReplicationPolicyRepo.ALLOW_ALL_POLICY.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.replication.C4ReplicationReconfigureSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.repo.ReplicationPolicyRepo;
import com.vmware.h4.jobengine.Job;

public class VcReconfigureJob
        extends VmReconfigureJob
        implements Job<SingleVmReplicationInfo> {

    public VcReconfigureJob(String replicationId, C4ReplicationReconfigureSettings settings) {
        super(replicationId, settings);
    }

    @Override
    protected ReplicationPolicyInfo replicationPolicy(VmReplication replication) {
        return ReplicationPolicyRepo.ALLOW_ALL_POLICY;
    }

}
