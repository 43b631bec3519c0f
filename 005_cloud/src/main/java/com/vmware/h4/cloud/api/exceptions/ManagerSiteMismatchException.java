package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when the manager's local site setting does not match the
 * local site setting of the cloud replication service.
 */
@Fault(httpStatus = 500, errorCode="ManagerSiteMismatch", defaultMessage = "The manager's local site setting does not match the local site " +
        "setting of the cloud replication service. Please make sure they're the same.")
public class ManagerSiteMismatchException extends GenericServerException { }
