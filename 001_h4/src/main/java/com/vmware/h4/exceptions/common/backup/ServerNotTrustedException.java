/*
 * Argument-less exception with status 500 for a connection refused because the server is not
 * trusted; it wraps no cause.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "ServerNotTrusted",
        httpStatus = 500,
        defaultMessage = "Failed to connect to the server since it is not trusted.")
public class ServerNotTrustedException extends GenericServerException {
}
