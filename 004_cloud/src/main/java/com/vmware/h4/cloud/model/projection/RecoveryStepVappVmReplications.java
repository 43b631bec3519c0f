/*
 * Pairs a recovery step id with one vApp replication projection and the VM replication projections
 * grouped under it. The references are final, but the set is kept as passed, not copied.
 */
package com.vmware.h4.cloud.model.projection;

import java.util.Set;
import java.util.UUID;

public class RecoveryStepVappVmReplications {

    public final UUID stepId;

    public final VappReplicationProjection vappReplication;

    public final Set<VmReplicationProjection> vmReplications;


    public RecoveryStepVappVmReplications(
            UUID stepId,
            VappReplicationProjection vappReplication,
            Set<VmReplicationProjection> vmReplications
    ) {
        this.stepId = stepId;
        this.vappReplication = vappReplication;
        this.vmReplications = vmReplications;
    }

}
