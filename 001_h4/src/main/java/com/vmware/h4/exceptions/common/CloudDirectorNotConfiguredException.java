/*
 * Fault with HTTP 400 for a missing director setting. Unlike the other faults here, it extends
 * ServiceNotConfiguredException rather than GenericServerException, and it takes no arguments.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.ServiceNotConfiguredException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "CloudDirectorNotConfigured",
        httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
        defaultMessage = "Missing Cloud Director setting. Please, set one."
)
public class CloudDirectorNotConfiguredException extends ServiceNotConfiguredException {
}
