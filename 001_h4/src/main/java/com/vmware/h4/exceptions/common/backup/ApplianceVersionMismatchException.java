/*
 * Argument-less exception with status 400, raised when the appliance version differs from the
 * version recorded in the backup archive.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "ApplianceVersionMismatch",
        httpStatus = 400,
        defaultMessage = "The appliance version does not match the one in the backup archive."
)
public class ApplianceVersionMismatchException extends GenericServerException {
}
