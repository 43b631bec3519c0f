/*
 * Server error reported with HTTP status 500, not 404, for a snapshot id that is not found. The id
 * matches the single %s and is kept as a field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 500,
      errorCode = "SnapshotNotFound",
      defaultMessage = "Snapshot with id '%s' is not found."
)
public class SnapshotNotFoundException extends GenericServerException {
   public final String snapshotId;

   public SnapshotNotFoundException(String snapshotId) {
      super(snapshotId);
      this.snapshotId = snapshotId;
   }
}
