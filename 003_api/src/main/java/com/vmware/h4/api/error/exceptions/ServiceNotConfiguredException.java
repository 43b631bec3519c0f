package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * The service involved in the request has not been configured,
 * so the operation will fail.
 */
@Fault(
        errorCode = "ServiceNotConfigured",
        httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        defaultMessage = "The service is not configured."
)
public class ServiceNotConfiguredException extends GenericServerException {
}
