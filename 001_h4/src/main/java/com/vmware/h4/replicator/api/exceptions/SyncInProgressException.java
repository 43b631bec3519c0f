/*
 * Reports that a replication already has a sync in progress, as HTTP 500. It keeps the replication
 * id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(errorCode = "SyncInProgress", httpStatus = SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "The replication '%s' has an ongoing sync.")
public class SyncInProgressException extends GenericServerException {
    public final String replicationId;

    /**
     * The replication id fills the message's single '%s' and is stored in replicationId, so
     * callers can tell which replication is busy.
     */
    public SyncInProgressException(final String replicationId) {
        super(replicationId);
        this.replicationId = replicationId;
    }
}
