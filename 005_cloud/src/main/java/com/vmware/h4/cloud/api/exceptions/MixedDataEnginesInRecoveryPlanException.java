/*
 * Defines the argument-free HTTP 400 error raised when one recovery or migration plan would hold
 * replications that use different data engines.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "MixedDataEnginesInRecoveryPlan", httpStatus = 400,
        defaultMessage = "Mixing of replications with different data engines in a single recovery/migration plan is not allowed.")
public class MixedDataEnginesInRecoveryPlanException extends GenericServerException { }
