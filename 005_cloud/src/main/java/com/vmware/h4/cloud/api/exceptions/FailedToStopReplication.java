package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * <p>Thrown when failing to stop a replication in the Manager
 * */
@Fault(httpStatus = 500, errorCode = "FailedToStopReplicationInManager", defaultMessage = "Failed to stop replication '%s'.")
public class FailedToStopReplication extends GenericServerException {

    /**
     * FailedToStopReplication constructor.
     * @param replicationId - the replication id.
     */
    public FailedToStopReplication(final String replicationId) {
        // The replication id fills the single %s inside the quotes of the message.
        super(new String[] {replicationId});
        this.replicationId = replicationId;
    }

    public final String replicationId;
}
