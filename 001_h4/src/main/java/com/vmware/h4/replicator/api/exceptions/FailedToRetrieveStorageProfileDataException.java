/*
 * A 500 fault with a fixed message and no fields, for storage profile data or its associated
 * entities that can't be retrieved.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Failed to retrieve data for storage profile or associated entities.",
      errorCode = "FailedToRetrieveStorageProfileData", httpStatus = 500)
public class FailedToRetrieveStorageProfileDataException extends GenericServerException {
}
