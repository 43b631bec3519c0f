/*
 * Exception with no fields or constructors of its own, declared with status 500 and a fixed
 * message for an operation suspended by the user.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "SuspendedByUser",
        httpStatus = 500,
        defaultMessage = "Operation suspended by user."
)
public class SuspendedByUserException extends GenericServerException {
}
