/*
 * Exception with status 500 reporting that a recovery plan operation stopped at a prompt step. It
 * records the plan id, step id and operation as strings, and passes them to the superclass in the
 * order the message names them.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.model.recoveryplan.RecoveryPlanOperation;

import java.util.UUID;

@Fault(
        errorCode = "SuspendedByPrompt",
        httpStatus = 500,
        defaultMessage = "Operation on plan %s was suspended by prompt at step %s while doing %s."
)
public class SuspendedByPromptException extends GenericServerException {
    public final String planId;
    public final String stepId;
    public final String operation;

    /**
     * Converts the typed values first, the UUIDs through toString and the enum through name(), so
     * the operation is stored as its declared constant name; any null argument throws
     * NullPointerException here before delegation.
     */
    public SuspendedByPromptException(UUID recoveryPlanId, UUID stepId, RecoveryPlanOperation operation) {
        this(recoveryPlanId.toString(), stepId.toString(), operation.name());
    }

    public SuspendedByPromptException(String recoveryPlanId, String stepId, String operation) {
        super(recoveryPlanId, stepId, operation);
        this.planId = recoveryPlanId;
        this.stepId = stepId;
        this.operation = operation;
    }
}
