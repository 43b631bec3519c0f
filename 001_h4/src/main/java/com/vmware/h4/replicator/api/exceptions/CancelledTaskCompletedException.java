/*
 * Fault with no arguments, declared with HTTP status 500, reporting that a task finished before a
 * cancellation request could take effect.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      errorCode = "CancelledTaskCompleted",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "The task had completed before it could be cancelled."
)
public class CancelledTaskCompletedException extends GenericServerException {
}
