/*
 * Argument-free failure, HTTP status 405, for a request whose HTTP method the target resource does
 * not support.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "MethodNotAllowed",
    defaultMessage = "The request can not be processed, because the HTTP method for the resource is not supported.",
    httpStatus = 405
)
public class MethodNotAllowedException extends GenericServerException {
}
