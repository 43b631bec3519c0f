/*
 * Exception for a replication whose type is not allowed, reported as HTTP 400. The replication id
 * fills the message without quotes and is stored as a field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "IllegalReplicationType",
    httpStatus = 400,
    defaultMessage = "Replication with id %s has illegal type."
)
public class IllegalReplicationTypeException extends GenericServerException {

    public final String replicationId;

    public IllegalReplicationTypeException(String replicationId) {
        super(replicationId);
        this.replicationId = replicationId;
    }
}
