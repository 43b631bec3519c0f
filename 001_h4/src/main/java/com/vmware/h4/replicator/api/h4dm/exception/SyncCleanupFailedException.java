/*
 * Server error with HTTP status 500 for a failed sync clean-up. The replication id goes to the
 * superclass, matching the message's single %s, and is also kept as a public field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 500,
      errorCode = "SyncCleanupFailed",
      defaultMessage = "Failed to clean-up sync for replication '%s'."
)
public class SyncCleanupFailedException extends GenericServerException {
   public final String replicationId;

   public SyncCleanupFailedException(String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }
}
