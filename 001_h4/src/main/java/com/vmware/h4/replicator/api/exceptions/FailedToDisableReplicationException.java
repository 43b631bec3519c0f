/*
 * Fault declared with HTTP status 500 when a replication cannot be stopped; the replication id is
 * stored and passed as the message argument, and FailedToDisableOriginalReplication extends it
 * through this constructor.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToDisableReplica",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Unable to stop replication '%s', an unexpected error occurred.")
public class FailedToDisableReplicationException extends GenericServerException {
   public final String replicationId;

   public FailedToDisableReplicationException(String replicationId) {
      super(new String[]{replicationId});
      this.replicationId = replicationId;
   }
}
