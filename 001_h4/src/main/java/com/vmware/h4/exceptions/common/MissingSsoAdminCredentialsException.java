/*
 * Argument-free failure with HTTP status 400 when no SSO admin credentials are present for the
 * operation.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
errorCode = "MissingSsoAdminCredentials",
defaultMessage = "No admin credentials are present.",
httpStatus = 400
)
public class MissingSsoAdminCredentialsException extends GenericServerException {
}
