/*
 * Exception with status 500 for a failed restore from backup. The no-argument constructor attaches
 * nothing, while the other constructor passes the underlying cause to the superclass.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToRestoreBackup",
        httpStatus = 500,
        defaultMessage = "Failed to restore from a backup.")
public class FailedToRestoreBackupException extends GenericServerException {

    public FailedToRestoreBackupException() {
    }

    public FailedToRestoreBackupException(Throwable cause) {
        super(cause);
    }
}
