/*
 * Exception for a manager that has no local site name configured, reported as HTTP 400 with a
 * fixed message.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "SiteNameNotConfiguredException",
    httpStatus = 400,
    defaultMessage = "Local site name is not configured for manager."
)
public class SiteNameNotConfiguredException extends GenericServerException {
}
