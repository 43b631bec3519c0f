/*
 * Reports that a recovery plan operation was suspended by a prompt at a given step, as an HTTP 500
 * fault.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.cloud.api.model.recoveryplan.RecoveryPlanOperation;

import java.util.UUID;

@Fault(errorCode = "SuspendedByPrompt", httpStatus = 500,
        defaultMessage = "Operation on plan %s was suspended by prompt at step %s while doing %s.")
public class SuspendedByPromptException extends GenericServerException {

    public final String planId;
    public final String stepId;
    public final String operation;

    public SuspendedByPromptException(UUID planId, UUID stepId, RecoveryPlanOperation operation) {
        // Turns the UUIDs into strings with toString and the operation with name(), then delegates
        // to the string constructor; a null argument throws NullPointerException here.
        this(planId.toString(), stepId.toString(), operation.name());
    }

    public SuspendedByPromptException(String planId, String stepId, String operation) {
        // Plan, step, operation order matches the message's three placeholders.
        super(new String[] { planId, stepId, operation });
        this.planId = planId;
        this.stepId = stepId;
        this.operation = operation;
    }

}
