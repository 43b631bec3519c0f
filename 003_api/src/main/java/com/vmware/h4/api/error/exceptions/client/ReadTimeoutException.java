/*
 * Signals that a socket read timed out, reported as ReadTimeout with HTTP status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="ReadTimeout", defaultMessage="Socket read timeout.", httpStatus=500)
public class ReadTimeoutException extends GenericServerException {
}
