/*
 * Exception for a failure to fetch a replicator's health information, reported as HTTP 400. The
 * replicator id fills the single message placeholder and is kept as a field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "FailedToRetrieveReplicatorHealth",
    defaultMessage = "Failed to retrieve health info for Replicator '%s'."
)
public class FailedToRetrieveReplicatorHealthException extends GenericServerException {
    public final String replicatorId;

    public FailedToRetrieveReplicatorHealthException(String replicatorId) {
        super(replicatorId);
        this.replicatorId = replicatorId;
    }
}
