/*
 * Exception that refuses to remove a replicator which still has active replications, reported as
 * HTTP 400. The replicator id fills the message and is kept as a field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "ReplicatorHasActiveReplications",
    defaultMessage = "Replicator '%s' has active replications and can not be removed. Stop them and try again."
)
public class ReplicatorHasActiveReplicationsException extends GenericServerException {
    public final String replicatorId;

    public ReplicatorHasActiveReplicationsException(String replicatorId) {
        super(replicatorId);
        this.replicatorId = replicatorId;
    }
}
