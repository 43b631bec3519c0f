/*
 * Signals that a recovery step of a plan is in a state that does not allow the requested
 * operation, declaring HTTP status 500 through its fault annotation.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "IneligibleRecoveryStepState",
    defaultMessage = "Recovery step '%s' of recovery plan '%s' is in ineligible state '%s' for the requested operation.",
    httpStatus = 500
)
public class IneligibleRecoveryStepStateException extends GenericServerException {

   public final String recoveryStepId;
   public final String recoveryPlanId;
   public final String state;

   public IneligibleRecoveryStepStateException(String recoveryStepId, String recoveryPlanId, String state) {
      // Arguments go up in the same order as the message's three placeholders: step id, then plan
      // id, then state.
      super(recoveryStepId, recoveryPlanId, state);
      this.recoveryStepId = recoveryStepId;
      this.recoveryPlanId = recoveryPlanId;
      this.state = state;
   }

}
