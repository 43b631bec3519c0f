/*
 * Server error with HTTP status 500 for a failure to enable CBT on a virtual machine. The machine
 * id matches the single %s and is kept as a public field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 500,
      errorCode = "FailedToEnableCbt",
      defaultMessage = "Failed to enable CBT for virtual machine '%s'."
)
public class FailedToEnableCbtException extends GenericServerException {
   public final String vmId;

   public FailedToEnableCbtException(String vmId) {
      super(vmId);
      this.vmId = vmId;
   }
}
