/*
 * Argument-free rejection of supplied credentials, declared with HTTP status 400 and error code
 * InvalidCredentials.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "InvalidCredentials",
    defaultMessage = "The provided credentials are not valid.",
    httpStatus = 400
)
public class InvalidCredentialsException extends GenericServerException {}
