/*
 * Fault declared with HTTP status 500 for a failover image that could not be created; it can be
 * built with the underlying cause or with none.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      errorCode = "FailedToCreateFailoverImage",
      defaultMessage = "Unable to create failover image."
)
public class FailedToCreateFailoverImageException extends GenericServerException {
   public FailedToCreateFailoverImageException(Throwable throwable) {
      super(throwable);
   }

   public FailedToCreateFailoverImageException() {
   }
}
