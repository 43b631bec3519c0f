/*
 * Reports with HTTP 500 that pairing to a remote address failed. The URL fills the single message
 * placeholder and is also exposed as a public final field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "CannotPairToRemoteSite",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Could not pair to '%s'. Please make sure that this address leads to a tunneling service."
)
public class CannotPairToRemoteSiteException extends GenericServerException {
    public final String url;

    public CannotPairToRemoteSiteException(String url) {
        super(url);
        this.url = url;
    }
}
