/*
 * Generic argument-free failure with HTTP status 404 for a requested resource that does not exist.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "NotFound",
    defaultMessage = "The requested resource was not found",
    httpStatus = 404
)
public class NotFoundException extends GenericServerException {
}
