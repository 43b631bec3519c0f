/*
 * Reports a replication that could not be resumed as a 500 fault, keeping its id; the second
 * constructor also records the underlying cause.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToResumeReplication", httpStatus = 500, defaultMessage = "Failed to resume replication '%s'.")
public class FailedToResumeReplicationException extends GenericServerException {
   public final String replicationId;

   public FailedToResumeReplicationException(String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }

   public FailedToResumeReplicationException(String replicationId, Throwable cause) {
      // The cause is passed ahead of the id that fills the message.
      super(cause, replicationId);
      this.replicationId = replicationId;
   }
}
