/*
 * Fault for a requested API version the server does not support, mapped to HTTP 406 Not
 * Acceptable, with a fixed message and no arguments.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "ApiVersionNotSupported",
        httpStatus = HttpURLConnection.HTTP_NOT_ACCEPTABLE,
        defaultMessage = "The requested API version is not supported by the server."
)
public class ApiVersionNotSupportedException extends GenericServerException {
}
