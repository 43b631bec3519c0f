/*
 * Refuses an operation on a recovery plan because of the plan's current state, as an HTTP 500
 * fault.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "RecoveryPlanOperationNotAllowed", httpStatus = 500,
       defaultMessage = "Recovery plan '%s' is in state '%s' (after '%s') hence the requested " +
                        "operation is not allowed.")
public class RecoveryPlanOperationNotAllowedException extends GenericServerException {

    public final String recoveryPlanId;
    public final String state;
    public final String lastOperation;

    public RecoveryPlanOperationNotAllowedException(String recoveryPlanId, String state,
            String lastOperation) {
        // Arguments go plan id, state, last operation; plan p1 in state X after Y reads: Recovery
        // plan 'p1' is in state 'X' (after 'Y') hence the requested operation is not allowed.
        super(new String[] { recoveryPlanId, state, lastOperation });
        this.recoveryPlanId = recoveryPlanId;
        this.state = state;
        this.lastOperation = lastOperation;
    }

}
