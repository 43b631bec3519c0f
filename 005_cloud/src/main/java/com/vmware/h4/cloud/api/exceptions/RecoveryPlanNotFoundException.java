/*
 * Reports a recovery plan id that matched no plan, as an HTTP 404 fault; the id fills the message
 * and is kept in recoveryPlanId.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "RecoveryPlanNotFound", httpStatus = 404,
        defaultMessage = "Recovery plan with id '%s' was not found.")
public class RecoveryPlanNotFoundException extends GenericServerException {

    public final String recoveryPlanId;

    public RecoveryPlanNotFoundException(String recoveryPlanId) {
        super(new String[] { recoveryPlanId });
        this.recoveryPlanId = recoveryPlanId;
    }

}
