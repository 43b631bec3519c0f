/*
 * Exception with status 500 raised when a destination replication cannot be reloaded. The
 * constructor passes the VM name first and the replication id second to the superclass, and keeps
 * both in public final fields.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToReloadDestinationReplication",
        httpStatus = 500,
        defaultMessage = "Failed to reload destination replication for %s.")
public class FailedToReloadDestinationReplicationException extends GenericServerException {

    public final String vmName;
    public final String replicationId;

    public FailedToReloadDestinationReplicationException(String vmName, String replicationId) {
        super(vmName, replicationId);
        this.vmName = vmName;
        this.replicationId = replicationId;
    }
}
