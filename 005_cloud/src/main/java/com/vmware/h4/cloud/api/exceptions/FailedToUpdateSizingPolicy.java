/*
 * Reports a failed sizing policy update on a recovered VM as a 500 fault, keeping the VM id and
 * the policy id as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * The template contains no %s, so the VM and policy ids show up only in the fields and argument
 * array, not in the message text.
 */
@Fault(errorCode = "FailedToUpdateSizingPolicy", httpStatus = 500,
      defaultMessage = "Failed to update the sizing policy of the recovered virtual machine.")
public class FailedToUpdateSizingPolicy extends GenericServerException {
   public final String vmId;
   public final String policyId;

   public FailedToUpdateSizingPolicy(String vmId, String policyId) {
      super(new String[]{vmId, policyId});
      this.vmId = vmId;
      this.policyId = policyId;
   }
}
