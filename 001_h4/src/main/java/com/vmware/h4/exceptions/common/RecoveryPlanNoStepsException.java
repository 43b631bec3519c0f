/*
 * Reports a recovery plan that has no steps, declaring HTTP status 500; the plan is identified by
 * name, not id, in the message and field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RecoveryPlanNoSteps",
    defaultMessage = "Recovery plan '%s' has no steps defined.",
    httpStatus = 500
)
public class RecoveryPlanNoStepsException extends GenericServerException {

   public final String planName;

   public RecoveryPlanNoStepsException(String planName) {
      super(planName);
      this.planName = planName;
   }
}
