/*
 * Argument-free rejection of a supplied certificate, declared as a client error with HTTP status
 * 400.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InvalidCertificate", defaultMessage = "The provided certificate is invalid.", httpStatus = 400)
public class InvalidCertificateException extends GenericServerException {}
