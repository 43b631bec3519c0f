/*
 * Reports with HTTP 400 that a certificate is already registered for client authentication,
 * keeping both its sha and the certificate text as public fields.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "AlreadyRegisteredCertificate",
        defaultMessage = "The certificate with sha [%s] is already registered for client authentication.",
        httpStatus = HttpURLConnection.HTTP_BAD_REQUEST)
public class AlreadyRegisteredCertificateException extends GenericServerException {
    public final String sha;
    public final String certificate;

    public AlreadyRegisteredCertificateException(String sha, String certificate) {
        // Both values go to the superclass, and the message's single placeholder lines up with
        // sha, the first argument.
        super(sha, certificate);
        this.sha = sha;
        this.certificate = certificate;
    }
}
