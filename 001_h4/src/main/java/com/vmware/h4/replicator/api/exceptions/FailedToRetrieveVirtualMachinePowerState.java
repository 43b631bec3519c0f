/*
 * Reports an unrecognised power state for a virtual machine as a 500 fault, keeping both the state
 * and the vm id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Received an unknown power state '%s' for virtual machine '%s'.",
      errorCode = "FailedToRetrieveVirtualMachinePowerState", httpStatus = 500)
public class FailedToRetrieveVirtualMachinePowerState extends GenericServerException {

   public final String state;
   public final String vmId;

   public FailedToRetrieveVirtualMachinePowerState(String vmId, String state) {
      // The constructor takes vmId first, but the message names the state first, so the arguments
      // are swapped here.
      super(state, vmId);
      this.state = state;
      this.vmId = vmId;
   }

}
