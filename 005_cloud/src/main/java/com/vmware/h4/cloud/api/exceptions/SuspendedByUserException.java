/*
 * Reports an operation suspended by the user, as an HTTP 500 fault with a fixed message and no
 * arguments.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "SuspendedByUser", httpStatus = 500,
        defaultMessage = "Operation suspended by user.")
public class SuspendedByUserException extends GenericServerException {
}
