/*
 * Reports with HTTP 400 that a provided certificate thumbprint does not match the expected one,
 * keeping both thumbprints as public fields.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "CertificateMismatchException",
        httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
        defaultMessage = "The provided thumbprint: '%s', does not match expected thumbprint: '%s'."
)
public class CertificateMismatchException extends GenericServerException {
    public final String providedThumprint;
    public final String expectedTumbprint;

    public CertificateMismatchException(String providedThumprint, String expectedTumbprint) {
        // Order matters: the provided thumbprint is passed first and the expected one second,
        // matching the two placeholders in the message.
        super(providedThumprint, expectedTumbprint);
        this.providedThumprint = providedThumprint;
        this.expectedTumbprint = expectedTumbprint;
    }
}
