/*
 * Exception for a destination replication that could not be removed, mapped to HTTP 500. The
 * replication id fills the message and stays readable through a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 500,
        errorCode = "FailedToRemoveDestinationReplication",
        defaultMessage = "Could not remove replication destination with id '%s'."
)
public class FailedToRemoveDestinationReplication extends GenericServerException {

    public final String replicationId;

    public FailedToRemoveDestinationReplication(String replicationId) {
        super(replicationId);
        this.replicationId = replicationId;
    }
}
