package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * This exception is thrown if a request would deactivate both replication engines at the same time.
 */
@Fault(errorCode = "InvalidDataEngineConfiguration", httpStatus = 400,
        defaultMessage = "Can not deactivate both replication engines at the same time.")
public class InvalidDataEngineConfigurationException extends GenericServerException {
}
