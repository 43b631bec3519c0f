/*
 * Server error with HTTP status 500 for a failed snapshot creation. The virtual machine id matches
 * the message's single %s and is also kept as a public field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 500,
      errorCode = "FailedToCreateSnapshot",
      defaultMessage = "Failed to create a snapshot for virtual machine '%s'."
)
public class FailedToCreateSnapshotException extends GenericServerException {
   public final String vmId;

   public FailedToCreateSnapshotException(String vmId) {
      super(vmId);
      this.vmId = vmId;
   }
}
