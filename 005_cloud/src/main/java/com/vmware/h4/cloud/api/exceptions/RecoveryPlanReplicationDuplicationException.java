/*
 * Rejects a recovery plan that lists the same replication more than once, as an HTTP 400 fault.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "RecoveryPlanReplicationDuplication", httpStatus = 400,
        defaultMessage = "Replication '%s' can be used at most once within plan '%s'.")
public class RecoveryPlanReplicationDuplicationException extends GenericServerException {

    public final String replicationId;
    public final String recoveryPlanId;

    public RecoveryPlanReplicationDuplicationException(String replicationId,
                                                       String recoveryPlanId) {
        // Replication id precedes plan id to match the message, which names the replication first;
        // swapping them would put the plan id where the replication belongs.
        super(new String[] { replicationId, recoveryPlanId });
        this.replicationId = replicationId;
        this.recoveryPlanId = recoveryPlanId;
    }

}
