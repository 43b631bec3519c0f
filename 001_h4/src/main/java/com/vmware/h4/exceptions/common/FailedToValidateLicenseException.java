/*
 * Fault with HTTP 400 for a license key that failed validation. It takes no arguments, so its
 * fixed message is used as is.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
        errorCode = "FailedToValidateLicense",
        defaultMessage = "The license key is invalid. Please make sure you have entered a valid key."
)
public class FailedToValidateLicenseException extends GenericServerException {
}
