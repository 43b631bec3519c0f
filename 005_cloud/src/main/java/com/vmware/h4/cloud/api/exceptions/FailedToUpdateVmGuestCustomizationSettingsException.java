/*
 * Reports that the guest customization settings of a recovery VM could not be restored, as a 500
 * fault. The VM name and id are kept as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUpdateVmGuestCustomizationSettings", httpStatus = 500,
      defaultMessage = "Unable to restore the Guest Customization settings of recovery virtual machine '%s'.")
public class FailedToUpdateVmGuestCustomizationSettingsException extends GenericServerException {
   public final String vmName;
   public final String vmId;

   public FailedToUpdateVmGuestCustomizationSettingsException(String vmName, String vmId) {
      // The name leads because the message's one %s expects the VM name; the id is appended after
      // it.
      super(new String[]{vmName, vmId});
      this.vmName = vmName;
      this.vmId = vmId;
   }
}
