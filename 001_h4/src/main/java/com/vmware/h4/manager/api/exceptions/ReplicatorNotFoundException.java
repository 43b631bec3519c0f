/*
 * Exception for an unknown replicator id, mapped to HTTP 404. The id is kept as a string in both
 * the message and the field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.UUID;

@Fault(
        httpStatus = 404,
        errorCode = "ReplicatorNotFound",
        defaultMessage = "Replicator with id '%s' was not found."
)
public class ReplicatorNotFoundException extends GenericServerException {

    public final String replicatorId;

    public ReplicatorNotFoundException(UUID replicatorId) {
        // The UUID is converted to its string form before delegating, so the argument must be
        // non-null.
        this(replicatorId.toString());
    }

    public ReplicatorNotFoundException(String replicatorId) {
        super(replicatorId);
        this.replicatorId = replicatorId;
    }
}
