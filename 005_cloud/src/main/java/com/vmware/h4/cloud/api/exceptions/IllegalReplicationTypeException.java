/*
 * Signals a replication whose type is not accepted, as a 400 fault with error code
 * IllegalReplicationType. The replication id is passed to the superclass and also kept in a public
 * field for callers.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when the wrong replication type is encountered
 */
@Fault(errorCode = "IllegalReplicationType",
       httpStatus = 400,
       defaultMessage = "Replication with id %s has illegal type.")
public class IllegalReplicationTypeException extends GenericServerException {
   public final String replicationId;
   public IllegalReplicationTypeException(final String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }
}
