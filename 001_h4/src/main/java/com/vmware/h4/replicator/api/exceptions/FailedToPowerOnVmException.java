/*
 * Reports a virtual machine that failed to power on as a 500 fault, keeping its id and, in one
 * form, the throwable that caused it.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToPowerOnVm", httpStatus = 500,
      defaultMessage = "Failed to power on vm '%s'.")
public class FailedToPowerOnVmException extends GenericServerException {
   public final String vmId;

   public FailedToPowerOnVmException(String vmId) {
      super(vmId);
      this.vmId = vmId;
   }

   public FailedToPowerOnVmException(String vmId, Throwable t) {
      // The cause is passed before the id.
      super(t, vmId);
      this.vmId = vmId;
   }
}
