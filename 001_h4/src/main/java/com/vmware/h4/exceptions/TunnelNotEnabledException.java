/*
 * Fault with HTTP 400 and code TunnelNotEnabled, raised without arguments, so its fixed default
 * message has no placeholders to fill.
 */
package com.vmware.h4.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
        errorCode = "TunnelNotEnabled",
        defaultMessage = "Tunneling is not enabled at the cloud site. Please enable it and try again."
)
public class TunnelNotEnabledException extends GenericServerException {
}
