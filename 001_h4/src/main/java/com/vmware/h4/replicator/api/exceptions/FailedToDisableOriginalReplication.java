/*
 * Specialised form of FailedToDisableReplicationException, with its own error code and message for
 * the original replication.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToDisableOriginalReplication",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Failed to deactivate the original replication: '%s'.")
public class FailedToDisableOriginalReplication extends FailedToDisableReplicationException {
   /**
    * This field hides the parent's field of the same name; both receive the same id.
    */
   public final String replicationId;

   public FailedToDisableOriginalReplication(String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }
}
