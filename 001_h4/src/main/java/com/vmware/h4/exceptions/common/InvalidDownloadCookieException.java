/*
 * Rejects a download cookie with HTTP status 401; the cookie value both fills the message
 * placeholder and is kept in a public field for callers.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "InvalidDownloadCookieException",
    defaultMessage = "Provided cookie is invalid: '%s'",
    httpStatus = 401
)
public class InvalidDownloadCookieException extends GenericServerException {

    public final String cookie;

    public InvalidDownloadCookieException(String cookie) {
        super(cookie);
        this.cookie = cookie;
    }
}
