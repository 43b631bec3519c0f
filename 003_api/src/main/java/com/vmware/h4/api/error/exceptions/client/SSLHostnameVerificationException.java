/*
 * Signals that SSL hostname verification failed, reported as SSLHostnameVerificationError with
 * HTTP status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="SSLHostnameVerificationError", defaultMessage="Hostname verification failed.", httpStatus=500)
public class SSLHostnameVerificationException extends GenericServerException {
}
