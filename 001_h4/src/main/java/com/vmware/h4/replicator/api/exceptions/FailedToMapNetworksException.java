/*
 * Raised as a 500 fault when networks can't be mapped for a virtual machine; name and id go to the
 * superclass in the order the message's two placeholders expect, and stay readable as fields.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToMapNetworks", httpStatus = 500, defaultMessage = "Failed to map networks for vm '%s' (%s).")
public class FailedToMapNetworksException extends GenericServerException {
   public final String vmName;
   public final String vmId;

   public FailedToMapNetworksException(String vmName, String vmId) {
      super(vmName, vmId);
      this.vmName = vmName;
      this.vmId = vmId;
   }
}
