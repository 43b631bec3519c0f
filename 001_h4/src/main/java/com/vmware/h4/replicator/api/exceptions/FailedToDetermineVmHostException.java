/*
 * Fault with no arguments, declared with HTTP status 500, for when the ESXi host of the original
 * VM cannot be determined.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      errorCode = "FailedToDetermineVmHost",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "The ESXi host for the original VM could not be determined."
)
public class FailedToDetermineVmHostException extends GenericServerException {
}
