/*
 * Exception with status 404 for a backup whose archive cannot be found; the backup id is passed to
 * the superclass and kept in a public final field.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404,
        errorCode = "BackupArchiveNotFound",
        defaultMessage = "The archive for backup with id '%s' was not found."
)
public class BackupArchiveNotFoundException extends GenericServerException {
    public final String backupId;

    public BackupArchiveNotFoundException(String backupId) {
        super(backupId);
        this.backupId = backupId;
    }
}
