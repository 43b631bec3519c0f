/*
 * Reports with HTTP 404 that a backup id was not found. The id fills the single message
 * placeholder and is also exposed as a public final field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        httpStatus = HttpURLConnection.HTTP_NOT_FOUND,
        errorCode = "BackupNotFound",
        defaultMessage = "Backup with id '%s' was not found."
)
public class BackupNotFoundException extends GenericServerException {
    public final String backupId;

    public BackupNotFoundException(String backupId) {
        super(backupId);
        this.backupId = backupId;
    }
}
