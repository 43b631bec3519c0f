/*
 * Reports that a replication cannot be reversed because its originally protected virtual machine
 * is gone, as HTTP 500. It keeps that machine's id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(errorCode = "ReverseSeedVmNotFound", httpStatus = SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "Can not reverse the replication because the originally protected virtual machine has been deleted.")
public class ReverseSeedVmNotFound extends GenericServerException {
    public final String sourceVmId;

    /**
     * Passes the id to the superclass and stores it in sourceVmId, although the message has no
     * '%s' to show it.
     */
    public ReverseSeedVmNotFound(String sourceVmId) {
        super(sourceVmId);
        this.sourceVmId = sourceVmId;
    }
}
