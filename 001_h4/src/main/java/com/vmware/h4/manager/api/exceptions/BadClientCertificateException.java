/*
 * Exception for a client X509 certificate that cannot be processed, mapped by its Fault annotation
 * to HTTP 403 with a fixed message.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 403,
    errorCode = "BadClientCertificate",
    defaultMessage = "The provided client X509(SSL) certificate could not be processed."
)
public class BadClientCertificateException extends GenericServerException {
    public BadClientCertificateException() {
    }
}
