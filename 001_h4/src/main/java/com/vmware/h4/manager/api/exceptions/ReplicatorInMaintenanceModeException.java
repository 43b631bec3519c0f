/*
 * Exception for an attempt to use a replicator that is in maintenance mode, mapped to HTTP 500.
 * The replicator id fills the message and stays in a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 500,
    errorCode = "ReplicatorInMaintenanceMode",
    defaultMessage = "Replicator with id '%s' is in maintenance mode, thus it cannot be used."
)
public class ReplicatorInMaintenanceModeException extends GenericServerException {

    public final String replicatorId;

    public ReplicatorInMaintenanceModeException(String replicatorId) {
        super(replicatorId);
        this.replicatorId = replicatorId;
    }
}
