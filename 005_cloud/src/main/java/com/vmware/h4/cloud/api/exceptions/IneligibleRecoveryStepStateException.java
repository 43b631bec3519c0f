/*
 * Rejects an operation because a recovery step is in a state that does not allow it, raised as an
 * HTTP 500 fault.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "IneligibleRecoveryStepState", httpStatus = 500,
       defaultMessage = "Recovery step '%s' of recovery plan '%s' is in ineligible state '%s' " +
                        "for the requested operation.")
public class IneligibleRecoveryStepStateException extends GenericServerException {

    public final String recoveryStepId;
    public final String recoveryPlanId;
    public final String state;

    public IneligibleRecoveryStepStateException(String recoveryStepId, String recoveryPlanId,
            String state) {
        // Order is step id, plan id, state; for step s1 of plan p1 in state X the message reads:
        // Recovery step 's1' of recovery plan 'p1' is in ineligible state 'X' for the requested
        // operation.
        super(new String[] { recoveryStepId, recoveryPlanId, state });
        this.recoveryStepId = recoveryStepId;
        this.recoveryPlanId = recoveryPlanId;
        this.state = state;
    }

}
