/*
 * Reports that security tags of a recovered VM could not be updated, as a 500 fault. The VM name
 * and id are kept as fields and also passed as the superclass argument array.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUpdateSecurityTags", httpStatus = 500,
      defaultMessage = "Unable to update security tags of the recovered virtual machine '%s'.")
public class FailedToUpdateSecurityTagsException extends GenericServerException {
   public final String vmName;
   public final String vmId;

   public FailedToUpdateSecurityTagsException(String vmName, String vmId) {
      // The order is name first, then id: the only %s in the template takes the VM name.
      super(new String[]{vmName, vmId});
      this.vmName = vmName;
      this.vmId = vmId;
   }
}
