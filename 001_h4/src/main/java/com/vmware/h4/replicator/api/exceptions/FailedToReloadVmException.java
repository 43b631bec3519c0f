/*
 * Reports a failed reload of a virtual machine from a given path for a vCenter as a 500 fault; the
 * three values are kept as fields and passed on in the order the message's three placeholders
 * expect, optionally after a cause.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToReloadVm", httpStatus = 500,
      defaultMessage = "Failed to reload vm '%s' from path '%s' for vc '%s'.")
public class FailedToReloadVmException extends GenericServerException {
   public final String vmId;
   public final String path;
   public final String vcId;

   public FailedToReloadVmException(String vmId, String path, String vcId) {
      super(vmId, path, vcId);
      this.vmId = vmId;
      this.path = path;
      this.vcId = vcId;
   }

   public FailedToReloadVmException(String vmId, String path, String vcId, Throwable cause) {
      super(cause, vmId, path, vcId);
      this.vmId = vmId;
      this.path = path;
      this.vcId = vcId;
   }

}
