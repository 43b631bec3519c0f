/*
 * Exposes the summary columns of a VM replication query and turns them into a sparse
 * VmReplication. That object carries only the id, owner, vApp link, recovery state, source and
 * destination site and org, and the reversed flag. Every other argument is null, false or -1L.
 */
package com.vmware.h4.cloud.model.projection;

import com.vmware.h4.cloud.api.model.replication.vm.DestinationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmSourceInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.common.api.RecoveryState;

public interface SummaryInfoProjection {

    String getId();

    String getOwner();

    /**
     * This must hold the exact name of a RecoveryState constant, because toVmReplication passes it
     * to RecoveryState.valueOf. That method throws IllegalArgumentException for an unknown name
     * and NullPointerException for null.
     */
    String getRecoveryState();

    String getVappReplicationId();

    String getSourceSite();

    String getSourceOrg();

    String getDestinationSite();

    String getDestinationOrg();

    boolean getIsReversed();

    /**
     * Arguments are positional, so their order must track the VmReplication, VmSourceInfo and
     * DestinationInfo constructors exactly. Callers get null, false or -1L for every field this
     * projection does not select.
     */
    default VmReplication toVmReplication() {
        return new VmReplication(
                getId(),
                null,
                getOwner(),
                null,
                null,
                null,
                getVappReplicationId(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                RecoveryState.valueOf(getRecoveryState()),
                null,
                new VmSourceInfo(
                        getSourceSite(),
                        getSourceOrg(),
                        null,
                        null,
                        null,
                        null,
                        false,
                        null,
                        null
                ),
                new DestinationInfo(
                        getDestinationSite(),
                        getDestinationOrg(),
                        null,
                        null,
                        null,
                        null,
                        null
                ),
                -1L,
                getIsReversed(),
                false,
                null,
                null,
                null,
                null,
                null,
                -1L,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                false
        );
    }

}
