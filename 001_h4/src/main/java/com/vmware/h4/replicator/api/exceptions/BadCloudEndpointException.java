/*
 * Fault declared with HTTP status 400 for an incorrect vCAV public API endpoint; the endpoint
 * string is stored publicly and passed as the only message argument.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "BadCloudEndpoint", defaultMessage = "The specified vCAV public API endpoint is incorrect: '%s'.")
public class BadCloudEndpointException extends GenericServerException {
   public final String endpoint;

   public BadCloudEndpointException(String endpoint) {
      super(new String[]{endpoint});
      this.endpoint = endpoint;
   }
}
