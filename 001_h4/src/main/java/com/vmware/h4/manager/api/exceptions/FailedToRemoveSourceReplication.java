/*
 * Exception for a source replication that could not be removed, mapped to HTTP 500. The
 * replication id is passed to the message and also stored in a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 500,
        errorCode = "FailedToRemoveSourceReplication",
        defaultMessage = "Could not remove replication source with id '%s'."
)
public class FailedToRemoveSourceReplication extends GenericServerException {

    public final String replicationId;

    public FailedToRemoveSourceReplication(String replicationId) {
        super(replicationId);
        this.replicationId = replicationId;
    }
}
