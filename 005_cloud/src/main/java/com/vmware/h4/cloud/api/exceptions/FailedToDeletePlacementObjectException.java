package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when a placement object cannot be deleted.
 */
@Fault(httpStatus = 500, errorCode = "FailedToDeletePlacementObject", defaultMessage = "Failed to delete placement object: %s")
public class FailedToDeletePlacementObjectException extends GenericServerException {

    /**
     * FailedToDeletePlacementObjectException constructor.
     * @param id - an id of the object we want to delete.
     */
    public FailedToDeletePlacementObjectException(String id) {
        // The object id fills the single %s; it is stored as objectId, not under the parameter
        // name.
        super(new String[] {id});
        this.objectId = id;
    }

    public final String objectId;
}
