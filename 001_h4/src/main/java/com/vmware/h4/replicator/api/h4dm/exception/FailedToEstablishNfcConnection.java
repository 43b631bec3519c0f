/*
 * Server error with HTTP status 500 for an NFC connection that could not be set up. The underlying
 * error text goes to the superclass, matching the message's single %s, and is also kept as a
 * field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      errorCode = "FailedToEstablishNfcConnection",
      httpStatus = 500,
      defaultMessage = "Failed to establish NFC connection - original error: %s"
)
public class FailedToEstablishNfcConnection extends GenericServerException {
   public final String originalError;

   public FailedToEstablishNfcConnection(String originalError) {
      super(originalError);
      this.originalError = originalError;
   }
}
