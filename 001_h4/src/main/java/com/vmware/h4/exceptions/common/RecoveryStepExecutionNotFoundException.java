/*
 * Reports that no step execution exists for a pair of plan execution id and step id, declaring
 * HTTP status 404.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RecoveryStepExecutionNotFound",
    defaultMessage = "Recovery step execution not found for plan execution id '%s' and step id '%s'.",
    httpStatus = 404
)
public class RecoveryStepExecutionNotFoundException extends GenericServerException {

   public final String planExecutionId;
   public final String stepId;

   public RecoveryStepExecutionNotFoundException(String planExecutionId,
                                                 String stepId) {
      // Plan execution id precedes step id, as in the message; both are also kept in public
      // fields.
      super(planExecutionId, stepId);
      this.planExecutionId = planExecutionId;
      this.stepId = stepId;
   }
}
