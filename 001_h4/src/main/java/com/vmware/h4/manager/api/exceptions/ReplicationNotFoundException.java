/*
 * Exception for an unknown replication id, mapped to HTTP 404. The id fills the message
 * placeholder and remains available through a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 404,
        errorCode = "ReplicationNotFound",
        defaultMessage = "Replication with id '%s' was not found."
)
public class ReplicationNotFoundException extends GenericServerException {

    public final String replicationId;

    public ReplicationNotFoundException(String replicationId) {
        super(replicationId);
        this.replicationId = replicationId;
    }
}
