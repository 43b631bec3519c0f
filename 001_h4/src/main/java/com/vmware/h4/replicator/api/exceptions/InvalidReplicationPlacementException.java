/*
 * Fault for a replication placement that would leave the replication unrecoverable. The Fault
 * annotation maps it to HTTP 500 with a fixed message, so it takes no arguments.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        errorCode = "InvalidReplicationPlacement",
        defaultMessage = "Provided replication placement will result in unrecoverable replication. " +
                "Make sure the provided storage is accessible.")
public class InvalidReplicationPlacementException extends GenericServerException {
}
