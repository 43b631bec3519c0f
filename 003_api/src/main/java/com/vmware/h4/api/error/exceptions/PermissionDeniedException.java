package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * The user is not allowed to perform the operation on a given resource.
 *
 */
@Fault(errorCode = "Forbidden",
        httpStatus = HttpServletResponse.SC_FORBIDDEN,
        defaultMessage = "Permission denied.")
public class PermissionDeniedException extends GenericServerException {

}
