/*
 * Reports a failed image revert as a 500 fault with a fixed message, built bare or around the
 * throwable that caused it.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToRevertImage", httpStatus = 500, defaultMessage = "Failed to revert image.")
public class FailedToRevertImageException extends GenericServerException {
   public FailedToRevertImageException() {
   }

   public FailedToRevertImageException(Throwable cause) {
      super(cause);
   }
}
