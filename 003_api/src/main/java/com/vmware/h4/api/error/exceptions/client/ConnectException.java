/*
 * Signals a generic HTTP connection failure, reported as ConnectError with HTTP status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="ConnectError", defaultMessage="Generic http connection error.", httpStatus=500)
public class ConnectException extends GenericServerException {
}
