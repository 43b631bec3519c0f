/*
 * Reports a replication that could not be paused as a 500 fault, keeping its id; the second
 * constructor also records the underlying cause.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToPauseReplication", httpStatus = 500, defaultMessage = "Failed to pause replication '%s'.")
public class FailedToPauseReplicationException extends GenericServerException {
   public final String replicationId;

   public FailedToPauseReplicationException(String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }

   public FailedToPauseReplicationException(String replicationId, Throwable cause) {
      // The cause is passed ahead of the id that fills the message.
      super(cause, replicationId);
      this.replicationId = replicationId;
   }
}
