/*
 * Exception signalling that the manager is not configured, mapped to HTTP 500 with a fixed message
 * and no arguments.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "ManagerNotConfiguredException",
    httpStatus = 500,
    defaultMessage = "Manager is not configured."
)
public class ManagerNotConfiguredException extends GenericServerException {
    public ManagerNotConfiguredException() {
    }
}
