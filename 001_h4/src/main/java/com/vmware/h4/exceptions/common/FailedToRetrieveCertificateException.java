/*
 * Reports with HTTP 404 that no SSL/X509 certificate could be found at a URL. The URL fills the
 * single message placeholder.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToRetrieveCertificate",
        httpStatus = HttpURLConnection.HTTP_NOT_FOUND,
        defaultMessage = "Could not find SSL/X509 certificate from '%s'."
)
public class FailedToRetrieveCertificateException extends GenericServerException {
    public FailedToRetrieveCertificateException(String url) {
        super(url);
        // The final field is declared below the constructor but is still assigned here, which Java
        // allows.
        this.url = url;
    }

    public final String url;
}
