/*
 * Argument-less exception with status 500 reporting that the restore folder could not be cleaned
 * up; it carries no cause.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToCleanRestoreFolder",
        httpStatus = 500,
        defaultMessage = "Failed to clean-up restore folder.")
public class FailedToCleanRestoreFolderException extends GenericServerException {
}
