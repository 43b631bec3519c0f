/*
 * Rejects a set of replications under one parent vApp that mixes protections and migrations, as
 * HTTP 400. Unlike most codes here, its error code ends in "Exception".
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(
        errorCode = "ReplicationTypeMismatchException",
        httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        defaultMessage = "The replications belonging to the same parent vapp should be either all " +
                "protections or all migrations."
)
public class ReplicationTypeMismatchException extends GenericServerException {
}
