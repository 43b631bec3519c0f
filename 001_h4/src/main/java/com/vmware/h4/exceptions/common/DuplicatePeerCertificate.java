/*
 * Reports with HTTP 400 that a peer with the given certificate thumbprint is already registered.
 * The thumbprint fills the message and stays readable as a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
    httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
    errorCode = "DuplicatePeerCertificate",
    defaultMessage = "A peer with certificate thumbprint '%s' has already been registered."
)
public class DuplicatePeerCertificate extends GenericServerException {
    public final String thumbprint;

    public DuplicatePeerCertificate(String thumbprint) {
        super(thumbprint);
        this.thumbprint = thumbprint;
    }
}
