/*
 * A field-less 500 fault with a fixed message for failing to retrieve vCenter endpoints.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Failed to retrieve vCenter endpoints.",
      errorCode = "FailedToRetrieveVcEndpoints", httpStatus = 500)
public class FailedToRetrieveVcEndpoints extends GenericServerException {
}
