/*
 * Generic validation failure for a recovery plan, HTTP status 400; only the plan id is reported,
 * with no detail of which check failed.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RecoveryPlanValidation",
    defaultMessage = "Validation failed for recovery plan '%s'.",
    httpStatus = 400
)
public class RecoveryPlanValidationException extends GenericServerException {

   public final String recoveryPlanId;

   public RecoveryPlanValidationException(String recoveryPlanId) {
      super(recoveryPlanId);
      this.recoveryPlanId = recoveryPlanId;
   }
}
