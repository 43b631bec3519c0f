package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Unable to sync because there is an incomplete recovery operation.
 */
@Fault(errorCode = "VmReplicationSync", httpStatus = 400,
       defaultMessage = "Unable to synchronize because there is an incomplete recovery operation for the replication. " +
          "Please wait for the recovery operation to complete or retry the " +
          "recovery operation.")
public class VmReplicationSyncException extends GenericServerException{

}
