/*
 * Server error with HTTP status 500 for replica disks of a replication that could not be deleted.
 * The replication id goes to the superclass, matching the single %s, and is kept as a field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 500,
      errorCode = "FailedToDeleteDisks",
      defaultMessage = "Failed to delete replica disks for replication '%s'."
)
public class FailedToDeleteDisksException extends GenericServerException {
   public final String replicationId;

   public FailedToDeleteDisksException(String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }
}
