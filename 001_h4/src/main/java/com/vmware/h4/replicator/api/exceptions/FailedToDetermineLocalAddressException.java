/*
 * Fault with no fields or arguments, declared with HTTP status 500, for when the local address
 * cannot be determined.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToDetermineLocalAddress",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Failed to determine local address.")
public class FailedToDetermineLocalAddressException extends GenericServerException {
}
