/*
 * A field-less 400 fault for a virtual machine that cannot be synchronized, whose message asks for
 * the replication to be deleted and reconfigured.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InvalidChangeId", httpStatus = 400,
      defaultMessage = "Cannot synchronize virtual machine. A snapshot revert operation was probably performed after the replication was started. Please delete the replication and reconfigure it from scratch.")
public class InvalidChangeIdException extends GenericServerException {
}
