/*
 * Reports an invalid RPO value as a client error. The annotation binds it to HTTP 400, error code
 * InvalidRpo and a fixed message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(
        errorCode = "InvalidRpo",
        httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        defaultMessage = "The operation can not be completed due to invalid RPO."
)
public class InvalidRpo extends GenericServerException {
}
