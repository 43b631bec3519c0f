/*
 * Signals that a certificate differs from the expected one, reported as CertificateMismatch with
 * HTTP status 500.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="CertificateMismatch", defaultMessage="Certificate differs from the expected one.", httpStatus=500)
public class CertificateMismatchException extends GenericServerException {
}
