/*
 * Exception for a replicator that supplied no X509 certificate, mapped to HTTP 403 with a fixed
 * message and a no-argument constructor.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 403,
    errorCode = "MisingClientCertificate",
    defaultMessage = "The operation could not be completed because the replicator did not provide its X509 certificate."
)
public class MissingClientCertificateException extends GenericServerException {
    public MissingClientCertificateException() {
    }
}
