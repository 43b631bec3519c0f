/*
 * Argument-less exception with status 500 reporting that a backup archive failed its integrity
 * check; it carries no cause.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "BackupIntegrityCheck",
        httpStatus = 500,
        defaultMessage = "Backup archive integrity check failed.")
public class BackupIntegrityCheckException extends GenericServerException {
}
