/*
 * Fault declared with HTTP status 500 for a replica image that could not be committed; one
 * constructor wraps the underlying cause and the other carries none.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToCommitImage",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Unable to commit replica image.")
public class FailedToCommitImageException extends GenericServerException {
   public FailedToCommitImageException(Throwable throwable) {
      super(throwable);
   }

   public FailedToCommitImageException() {
   }

}
