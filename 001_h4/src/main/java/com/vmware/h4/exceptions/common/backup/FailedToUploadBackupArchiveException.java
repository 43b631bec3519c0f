/*
 * Argument-less exception with status 500 for a backup archive that could not be uploaded to the
 * server; it defines no fields or constructors of its own.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUploadBackupArchive",
        httpStatus = 500,
        defaultMessage = "Failed to upload the backup archive to the server. ")
public class FailedToUploadBackupArchiveException extends GenericServerException {
}
