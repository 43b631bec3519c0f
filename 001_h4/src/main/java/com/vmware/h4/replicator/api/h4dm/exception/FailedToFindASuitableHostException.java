/*
 * Server error with HTTP status 500 when no suitable host is found for a datastore. The datastore
 * id goes to the superclass, matching the single %s, and is also kept as a field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      errorCode = "FailedToFindASuitableHost",
      httpStatus = 500,
      defaultMessage = "Failed to find a suitable host for datastore '%s'."
)
public class FailedToFindASuitableHostException extends GenericServerException {
   public final String datastoreId;

   public FailedToFindASuitableHostException(String datastoreId) {
      super(datastoreId);
      this.datastoreId = datastoreId;
   }
}
