package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * The request was not properly formulated or is missing;
 * validation of the parameters failed.
 */
@Fault(
        errorCode = "BadRequest",
        defaultMessage = "Bad request.",
        httpStatus = HttpServletResponse.SC_BAD_REQUEST
)
public class BadRequestException extends GenericServerException {
}
