/*
 * Argument-free failure with HTTP status 403 when the configured server user lacks permissions the
 * operation needs.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 403,
    errorCode = "NoPermissionsVcUserException",
    defaultMessage = "vCenter user does not have the needed permissions to complete the operation."
)
public class NoPermissionsVcUserException extends GenericServerException {
}
