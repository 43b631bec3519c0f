/*
 * Argument-less exception with status 400 for creating a second backup schedule; its message tells
 * the user to edit or remove the existing one.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "BackupScheduleAlreadyExists",
        httpStatus = 400,
        defaultMessage = "Backup schedule already exists. Edit or remove the existing schedule and try again.")
public class BackupScheduleAlreadyExistsException extends GenericServerException {
}
