package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when enabling cold migration feature fails.
 */
@Fault(httpStatus = 500,
        errorCode = "FailedToEnableColdMigrationsFeature",
        defaultMessage = "Failed to enable cold migrations feature.")
public class FailedToEnableColdMigrationsFeatureException extends GenericServerException {
}
