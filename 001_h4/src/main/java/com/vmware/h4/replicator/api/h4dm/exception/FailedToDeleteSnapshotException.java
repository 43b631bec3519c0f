/*
 * Server error with HTTP status 500 for a snapshot that could not be deleted. The snapshot id goes
 * to the superclass, matching the message's single %s, and is also kept as a field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 500,
      errorCode = "FailedToDeleteSnapshot",
      defaultMessage = "Failed to delete a snapshot with id '%s'."
)
public class FailedToDeleteSnapshotException extends GenericServerException {
   public final String snapshotId;

   public FailedToDeleteSnapshotException(String snapshotId) {
      super(snapshotId);
      this.snapshotId = snapshotId;
   }
}
