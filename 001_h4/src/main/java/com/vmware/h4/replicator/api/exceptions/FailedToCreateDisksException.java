/*
 * Fault with no fields or arguments, declared with HTTP status 500, for replica disks that could
 * not be created.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToCreateDisks",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Unable to create replica disk(s).")
public class FailedToCreateDisksException extends GenericServerException {
}
