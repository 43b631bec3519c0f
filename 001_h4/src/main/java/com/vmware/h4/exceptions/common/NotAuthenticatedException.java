/*
 * Argument-free failure with HTTP status 401 for a request that arrives without authentication.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "NotAuthenticated",
    defaultMessage = "Authentication required.",
    httpStatus = 401
)
public class NotAuthenticatedException extends GenericServerException {
}
