/*
 * Argument-free failure with HTTP status 400 when a replicator is already paired to the manager.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "ReplicatorAlreadyPaired",
    defaultMessage = "The replicator is already paired to the manager.",
    httpStatus = 400
)
public class ReplicatorAlreadyPairedException extends GenericServerException {
}
