/*
 * Reports an invalid retention policy as a client error. The annotation maps it to HTTP 400 with a
 * fixed message, and the class carries no fields.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(
        errorCode = "InvalidRetentionPolicy",
        httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        defaultMessage = "The operation can not be completed due to invalid retention policy."
)
public class InvalidRetentionPolicy extends GenericServerException {
}
