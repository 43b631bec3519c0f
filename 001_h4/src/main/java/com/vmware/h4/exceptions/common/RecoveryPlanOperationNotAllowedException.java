/*
 * Refuses an operation on a recovery plan because of its current state, declaring HTTP status 500;
 * the message also names the last operation that led to that state.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RecoveryPlanOperationNotAllowed",
    defaultMessage = "Recovery plan '%s' is in state '%s' (after '%s') hence the requested operation is not allowed.",
    httpStatus = 500
)
public class RecoveryPlanOperationNotAllowedException extends GenericServerException {

   public final String recoveryPlanId;
   public final String state;
   public final String lastOperation;

   public RecoveryPlanOperationNotAllowedException(String recoveryPlanId,
                                                   String state,
                                                   String lastOperation) {
      // Order follows the three placeholders: plan id, then state, then last operation, as in
      // "Recovery plan 'p1' is in state 'RUNNING' (after 'start')".
      super(recoveryPlanId, state, lastOperation);
      this.recoveryPlanId = recoveryPlanId;
      this.state = state;
      this.lastOperation = lastOperation;
   }
}
