/*
 * Reports a 400 error when an ID supplied for one entity type belongs to an entity of another
 * type.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "VAppIdTypeMismatchException",
        defaultMessage = "Trying to acquire %s, but the entity type of the provided ID (%s) is a %s.",
        httpStatus = 400)
public class VAppIdTypeMismatchException extends GenericServerException {
    public final String requestedEntityType;
    public final String requestedEntityId;
    public final String actualEntityType;

    public VAppIdTypeMismatchException(String requestedEntityType, String requestedEntityId, String actualEntityType) {
        // The order matches the three '%s': requested type, then the ID, then the actual type.
        // Swapping the types would reverse the meaning of the message.
        super(requestedEntityType, requestedEntityId, actualEntityType);
        this.requestedEntityType = requestedEntityType;
        this.requestedEntityId = requestedEntityId;
        this.actualEntityType = actualEntityType;
    }
}
