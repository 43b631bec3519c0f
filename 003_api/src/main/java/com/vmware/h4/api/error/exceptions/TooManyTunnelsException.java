package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * Used when more than a couple of tunnels are registered
 * (this is not a supported case).
 *
 */
@Fault(
        errorCode = "TooManyTunnels",
        defaultMessage = "Registering more than a couple of tunnels is not supported.",
        httpStatus = HttpServletResponse.SC_BAD_REQUEST
)
public class TooManyTunnelsException extends GenericServerException {
}
