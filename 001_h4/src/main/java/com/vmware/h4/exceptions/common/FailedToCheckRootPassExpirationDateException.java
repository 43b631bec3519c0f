/*
 * Fault with HTTP 500 for a failed check of the root password expiration date, raised without
 * arguments and with a fixed message.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToCheckRootPassExpirationDate",
        defaultMessage = "Could not check root password expiration date.",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR
)
public class FailedToCheckRootPassExpirationDateException extends GenericServerException {
}
