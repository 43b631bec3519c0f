/*
 * Argument-less exception with status 500 and a fixed message for a backup that could not be
 * uploaded.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUploadBackup",
        httpStatus = 500,
        defaultMessage = "Failed to upload backup.")
public class FailedToUploadBackupException extends GenericServerException {
}
