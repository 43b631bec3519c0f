/*
 * Fault with HTTP 500 for a call to a remote host that is disconnected. It takes no arguments and
 * uses a fixed message.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "HostNotConnected",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Unable to communicate with the remote host, since it is disconnected."
)
public class HostNotConnectedException extends GenericServerException {
}
