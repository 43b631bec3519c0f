/*
 * Exception for a sync that timed out, mapped to HTTP 500. The replication id fills the message
 * and is kept in a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 500,
    errorCode = "SyncTimeout",
    defaultMessage = "Sync timeout for replication '%s'."
)
public class SyncTimeoutException extends GenericServerException {
    public final String replicationId;

    public SyncTimeoutException(String replicationId) {
        super(replicationId);
        this.replicationId = replicationId;
    }
}
