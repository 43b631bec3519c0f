package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when the cleanup of a test failover fails.
 */
@Fault(errorCode = "FailedToCleanupFailoverTest",
        httpStatus = 500,
        defaultMessage = "Could not cleanup test failover.")
public class FailedToCleanupFailoverTestException extends GenericServerException {
}
