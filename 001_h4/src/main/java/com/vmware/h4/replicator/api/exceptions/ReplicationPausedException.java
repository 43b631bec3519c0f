/*
 * Rejects a sync request on a paused replication, as HTTP 400. Its message tells the caller to
 * resume first and then retry.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        errorCode = "ReplicationPaused",
        defaultMessage = "Synchronizing a paused replication is not allowed. Please resume and try again.")
public class ReplicationPausedException extends GenericServerException {}
