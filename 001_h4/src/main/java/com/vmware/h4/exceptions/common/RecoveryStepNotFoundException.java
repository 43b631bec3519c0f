/*
 * Reports that a step id was not found within a given recovery plan, declaring HTTP status 404.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RecoveryStepNotFound",
    defaultMessage = "Recovery step with id '%s' for recovery plan '%s' was not found.",
    httpStatus = 404
)
public class RecoveryStepNotFoundException extends GenericServerException {

   public final String recoveryStepId;
   public final String recoveryPlanId;

   public RecoveryStepNotFoundException(String recoveryStepId,
                                        String recoveryPlanId) {
      // Step id first, plan id second, matching the message order, so the text reads "step X for
      // recovery plan Y".
      super(recoveryStepId, recoveryPlanId);
      this.recoveryStepId = recoveryStepId;
      this.recoveryPlanId = recoveryPlanId;
   }
}
