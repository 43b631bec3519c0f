/*
 * Exception for a replicator that cannot enter maintenance mode because no other suitable
 * replicator can take its place, reported as HTTP 400. The replicator id fills the message and is
 * stored in a field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "UnableToPutReplicatorInMaintenanceMode",
    defaultMessage = "Unable to put replicator '%s' in maintenance mode as there is no suitable " +
        "replicator to take its place."
)
public class UnableToPutReplicatorInMaintenanceModeException extends GenericServerException {
    public final String replicatorId;

    public UnableToPutReplicatorInMaintenanceModeException(String replicatorId) {
        super(replicatorId);
        this.replicatorId = replicatorId;
    }
}
