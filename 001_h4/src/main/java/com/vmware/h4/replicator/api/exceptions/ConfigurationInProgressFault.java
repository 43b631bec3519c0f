/*
 * Fault with no arguments, declared with HTTP status 500, telling callers the service is still
 * being configured and the operation should be retried shortly.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      errorCode = "ConfigurationInProgress",
      defaultMessage = "Service configuration in progress. Please retry the operation shortly."
)
public class ConfigurationInProgressFault extends GenericServerException {
}
