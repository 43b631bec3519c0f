/*
 * Reports a 400 error, code SourceVmUsedAsSeed, when the chosen seed VM is the protected VM
 * itself; it takes no arguments.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "SourceVmUsedAsSeed",
        defaultMessage = "The seed virtual machine can not be the same as the protected virtual machine.",
        httpStatus = 400
)
public class SourceVmUsedAsSeedException extends GenericServerException {
}
