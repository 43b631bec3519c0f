/*
 * Defines the HTTP 400 error raised when a requested operation cannot run on the named data
 * engine, whose name is kept in a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "OperationNotSupportedByDataEngine", httpStatus = 400, defaultMessage = "The operation is not supported by the '%s' data engine.")
public class OperationNotSupportedByDataEngineException extends GenericServerException {
    public final String dataEngine;

    public OperationNotSupportedByDataEngineException(String dataEngine) {
        super(dataEngine);
        this.dataEngine = dataEngine;
    }
}
