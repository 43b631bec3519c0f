/*
 * Fault declared with HTTP status 500 when a stale replication of a VM cannot be deactivated; the
 * source VM managed-object id is stored and fills the message placeholder.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "FailedToDisableStaleReplication",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Failed to deactivate stale replication of VM '%s'.")
public class FailedToDisableStaleReplicationException extends GenericServerException {
   public final String sourceVmMoId;

   public FailedToDisableStaleReplicationException(String sourceVmMoId) {
      super(new String[]{sourceVmMoId});
      this.sourceVmMoId = sourceVmMoId;
   }
}
