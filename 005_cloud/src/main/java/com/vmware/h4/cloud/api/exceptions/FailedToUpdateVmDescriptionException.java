/*
 * Reports that the description of a recovered VM could not be updated, as a 500 fault. The VM name
 * and id are kept as fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUpdateVmDescription", httpStatus = 500,
      defaultMessage = "Failed to update the description of the recovered VM '%s'.")
public class FailedToUpdateVmDescriptionException extends GenericServerException {
   public final String vmName;
   public final String vmId;

   public FailedToUpdateVmDescriptionException(String vmName, String vmId) {
      // The array order is name then id, because the template's lone %s is meant for the VM name.
      super(new String[]{vmName, vmId});
      this.vmName = vmName;
      this.vmId = vmId;
   }
}
