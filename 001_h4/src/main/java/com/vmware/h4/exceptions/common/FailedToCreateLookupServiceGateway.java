/*
 * Fault with HTTP 500 for a failure to create the lookup service gateway, raised with no arguments
 * and a fixed message.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        errorCode = "FailedToCreateLookupServiceGateway",
        defaultMessage = "Unable to create Lookup Service gateway."
)
public class FailedToCreateLookupServiceGateway extends GenericServerException {
}
