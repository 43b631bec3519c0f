/*
 * Argument-free failure with HTTP status 401 when authentication against a remote party fails; the
 * message gives no detail.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RemoteAuthenticationFailure",
    defaultMessage = "Authentication failure.",
    httpStatus = 401
)
public class RemoteAuthenticationFailureException extends GenericServerException {
}
