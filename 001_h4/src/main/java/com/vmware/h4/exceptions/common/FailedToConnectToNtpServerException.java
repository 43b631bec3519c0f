/*
 * Fault with HTTP 500 reporting that the clock is not synchronized with the NTP server. It takes
 * no arguments.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToConnectToNtpServer",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Time is not synchronized with the NTP server."
)
public class FailedToConnectToNtpServerException extends GenericServerException {
}
