/*
 * Signals that the lock for a recovery plan could not be obtained, as an HTTP 500 fault; the plan
 * id fills the message's only placeholder and stays readable as a field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "FailedToAcquireRecoveryPlanLock",
        httpStatus = 500,
        defaultMessage = "Failed to acquire lock for recovery plan '%s'."
)
public class FailedToAcquireRecoveryPlanLockException extends GenericServerException {

    public final String recoveryPlanId;

    public FailedToAcquireRecoveryPlanLockException(String recoveryPlanId) {
        super(new String[] { recoveryPlanId });
        this.recoveryPlanId = recoveryPlanId;
    }

}
