/*
 * Reports a replication storage target, either a storage profile or a datastore, that is not
 * valid. It maps to HTTP 500 and uses a fixed message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        errorCode = "InvalidReplicationStorage",
        defaultMessage = "Replication storage (storage profile or datastore) is not valid.")
public class InvalidReplicationStorageException extends GenericServerException {
}
