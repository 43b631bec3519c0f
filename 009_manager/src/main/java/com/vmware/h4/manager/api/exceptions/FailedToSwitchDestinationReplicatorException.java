package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * HTTP 500. Thrown when a replication could not be moved to a new destination replicator and was
 * attached back to its old one. The message takes the values in order: replication, old
 * replicator, new replicator, reason.
 */
@Fault(
    httpStatus = 500,
    errorCode = "FailedToSwitchDestinationReplicator",
    defaultMessage = "Unable to switch replication '%s' from destination replicator '%s' to '%s': %s"
)
public class FailedToSwitchDestinationReplicatorException extends GenericServerException {

    public final String replicationId;
    public final String oldReplicatorId;
    public final String newReplicatorId;
    public final String reason;

    public FailedToSwitchDestinationReplicatorException(String replicationId, String oldReplicatorId,
            String newReplicatorId, String reason) {
        super(replicationId, oldReplicatorId, newReplicatorId, reason);
        this.replicationId = replicationId;
        this.oldReplicatorId = oldReplicatorId;
        this.newReplicatorId = newReplicatorId;
        this.reason = reason;
    }
}
