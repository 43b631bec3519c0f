/*
 * Fault with HTTP 400 for a rejected password change. It carries no arguments, so its fixed
 * message is used as is.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
    errorCode = "CannotChangePassword",
    defaultMessage = "Could not change password. Try again with a strong password that hasn't been used before.",
    httpStatus = HttpURLConnection.HTTP_BAD_REQUEST
)
public class CannotChangePasswordException extends GenericServerException {
}
