/*
 * Reports a virtual machine whose registration to vCenter failed, as a 500 fault that keeps the
 * machine's name for callers and the message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Failed to register virtual machine '%s' to vCenter.",
      errorCode = "FailedToRegisterVirtualMachine", httpStatus = 500)
public class FailedToRegisterVirtualMachine extends GenericServerException {
   public final String vmName;

   public FailedToRegisterVirtualMachine(String vmName) {
      super(vmName);
      this.vmName = vmName;
   }
}
