/*
 * Forbidden fault, declared with HTTP status 403, for an operation started from the cloud side
 * that the on-premise administrator has restricted; it carries no arguments.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(errorCode = "DisallowedCloudOperation",
      httpStatus = HttpURLConnection.HTTP_FORBIDDEN,
      defaultMessage = "The operation cannot be initiated from the cloud because it has been restricted by the on-premise site administrator. To " +
            "configure replications go to on-premise site.")
public class DisallowedCloudOperationsException extends GenericServerException {
}
