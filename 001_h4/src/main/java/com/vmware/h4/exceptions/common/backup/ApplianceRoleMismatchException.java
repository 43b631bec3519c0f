/*
 * Argument-less exception with status 400, raised when the appliance role differs from the role
 * recorded in a backup archive.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "ApplianceRoleMismatch",
        httpStatus = 400,
        defaultMessage = "The appliance role does not match the one in the backup archive."
)
public class ApplianceRoleMismatchException extends GenericServerException {
}
