/*
 * Exception for a replication id that the destination replicator does not know, mapped to HTTP
 * 404. The id fills the message placeholder and is also kept as a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 404,
        errorCode = "DestinationReplicationNotFoundException",
        defaultMessage = "Replication with id '%s' was not found on the destination replicator."
)
public class DestinationReplicationNotFoundException extends GenericServerException {

    public final String replicationId;

    public DestinationReplicationNotFoundException(String replicationId) {
        super(replicationId);
        this.replicationId = replicationId;
    }
}
