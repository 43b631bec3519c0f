/*
 * Reports that the guest properties of a recovered VM could not be updated, as a 500 fault. The VM
 * name and id are kept as public fields and passed to the superclass as a two-element argument
 * array.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUpdateGuestProperties", httpStatus = 500,
      defaultMessage = "Unable to update the Guest Properties of the recovered virtual machine '%s'.")
public class FailedToUpdateGuestPropertiesException extends GenericServerException {
   public final String vmName;
   public final String vmId;

   public FailedToUpdateGuestPropertiesException(String vmName, String vmId) {
      // Keep the name first, because the template's single %s takes the VM name; the id rides
      // along as the second element with no placeholder of its own.
      super(new String[]{vmName, vmId});
      this.vmName = vmName;
      this.vmId = vmId;
   }
}
