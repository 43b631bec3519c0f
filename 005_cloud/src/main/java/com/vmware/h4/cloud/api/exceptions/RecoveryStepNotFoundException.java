/*
 * Reports a recovery step id that was not found within a given plan, as an HTTP 404 fault.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "RecoveryStepNotFound", httpStatus = 404,
        defaultMessage = "Recovery step with id '%s' for recovery plan '%s' was not found.")
public class RecoveryStepNotFoundException extends GenericServerException {

    public final String recoveryStepId;
    public final String recoveryPlanId;

    public RecoveryStepNotFoundException(String recoveryStepId, String recoveryPlanId) {
        // Step id goes first and plan id second, matching the two placeholders in defaultMessage.
        super(new String[] { recoveryStepId, recoveryPlanId });
        this.recoveryStepId = recoveryStepId;
        this.recoveryPlanId = recoveryPlanId;
    }

}
