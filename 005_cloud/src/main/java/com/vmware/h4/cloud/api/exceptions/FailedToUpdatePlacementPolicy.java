/*
 * Reports a failed placement policy update on a recovered VM as a 500 fault, exposing the VM id
 * and the policy id as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * The default message has no %s placeholder, so the two ids are carried by the fields and the
 * argument array rather than by the template text.
 */
@Fault(errorCode = "FailedToUpdatePlacementPolicy", httpStatus = 500,
      defaultMessage = "Failed to update the placement policy of the recovered virtual machine.")
public class FailedToUpdatePlacementPolicy extends GenericServerException {
   public final String vmId;
   public final String policyId;

   public FailedToUpdatePlacementPolicy(String vmId, String policyId) {
      super(new String[] { vmId, policyId });
      this.vmId = vmId;
      this.policyId = policyId;
   }
}
