/*
 * Reports a 404 error with code VAppReplicationNotFound for an unknown vApp replication ID.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 404,
        errorCode = "VAppReplicationNotFound",
        defaultMessage = "vApp replication with id '%s' was not found."
)
public class VAppReplicationNotFoundException extends GenericServerException {
    public final String id;

    public VAppReplicationNotFoundException(String id) {
        // The ID fills the message's single '%s'.
        super(id);
        this.id = id;
    }
}
