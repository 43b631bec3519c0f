/*
 * Signals a generic failure during the SSL handshake, reported as GenericSSLError with HTTP status
 * 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="GenericSSLError", defaultMessage="Generic error during the SSL handshake.", httpStatus=500)
public class GenericSSLException extends GenericServerException {
}
