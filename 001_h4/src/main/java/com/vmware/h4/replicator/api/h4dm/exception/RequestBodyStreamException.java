/*
 * Server error with HTTP status 500 for a failure while receiving request body data. It takes no
 * arguments, and its message has no placeholder.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "RequestBodyStreamException",
      httpStatus = 500,
      defaultMessage = "An unexpected error occurred while receiving the data.")
public class RequestBodyStreamException extends GenericServerException {
}
