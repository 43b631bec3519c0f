/*
 * Reports a storage profile incompatible with its associated datastore as a 500 fault, keeping the
 * profile id for callers and the message placeholder.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Storage profile '%s' is incompatible with the associated datastore.",
      errorCode = "IncompatibleStorageProfileException", httpStatus = 500)
public class IncompatibleStorageProfileException extends GenericServerException {

   public final String storageProfileId;

   public IncompatibleStorageProfileException(String storageProfileId) {
      super(storageProfileId);

      this.storageProfileId = storageProfileId;
   }

}
