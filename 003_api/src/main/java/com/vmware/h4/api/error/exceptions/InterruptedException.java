package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * Generally, you should throw {@link java.lang.InterruptedException} (reinstating
 * the interrupt flag.) and only for cases where the {@link GenericServerException}
 * marker is needed use this.
 */
@Fault(httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        errorCode = "Interrupted",
        defaultMessage = "Operation interrupted due to an unexpected error.")
public class InterruptedException extends GenericServerException {
}
