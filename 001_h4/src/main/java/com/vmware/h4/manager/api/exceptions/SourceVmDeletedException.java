/*
 * Exception for an operation whose source virtual machine was deleted, mapped to HTTP 500 with a
 * fixed message. The VM id is still passed on and stored in a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 500,
    errorCode = "SourceVmDeleted",
    defaultMessage = "The operation could not be completed, because the source virtual machine has been deleted."
)
public class SourceVmDeletedException extends GenericServerException {
    public final String vmId;

    public SourceVmDeletedException(String vmId) {
        super(vmId);
        this.vmId = vmId;
    }
}
