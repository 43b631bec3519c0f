/*
 * Argument-less exception with status 400 reporting that no backup schedule exists; it defines no
 * members of its own.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "MissingBackupSchedule",
        httpStatus = 400,
        defaultMessage = "No backup schedule exists.")
public class MissingBackupScheduleException extends GenericServerException {
}
