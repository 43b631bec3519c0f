package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when Manager service health cannot be retrieved.
 */
@Fault(httpStatus = 500, errorCode = "FailedToRetrieveManagerHealth",
        defaultMessage = "Failed to retrieve health of Manager service.")
public class FailedToRetrieveManagerHealthException extends GenericServerException {
}
