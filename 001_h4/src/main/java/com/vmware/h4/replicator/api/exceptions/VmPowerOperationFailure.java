package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * H4 Exception for Vim power operation failure.
 */
@Fault(errorCode = "VmPowerOperationFailure", httpStatus = 500, defaultMessage = "Unable to change VM power state.")
public class VmPowerOperationFailure extends GenericServerException {
}
