/*
 * Reports a virtual machine that could not be unregistered from a vCenter, as a 500 fault carrying
 * both ids, with or without an underlying cause.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUnregisterVm", httpStatus = 500,
      defaultMessage = "Failed to unregister vm '%s' from vc '%s'.")
public class FailedToUnregisterVmException extends GenericServerException {
   public final String vmId;
   public final String vcId;

   public FailedToUnregisterVmException(String vmId, String vcId) {
      super(vmId, vcId);
      this.vmId = vmId;
      this.vcId = vcId;
   }

   public FailedToUnregisterVmException(String vmId, String vcId, Throwable cause) {
      // The cause comes first; vmId then vcId follow the message's placeholder order.
      super(cause, vmId, vcId);
      this.vmId = vmId;
      this.vcId = vcId;
   }

}
