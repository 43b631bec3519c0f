/*
 * Reports with HTTP 500 that a backup could not be deleted, either without a cause or wrapping the
 * Throwable behind it. Its message has no placeholders, so neither form supplies message
 * arguments.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToDeleteBackup",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to delete a backup. Check the service logs for more details."
)
public class FailedToDeleteBackupException extends GenericServerException {
    public FailedToDeleteBackupException() {
    }

    public FailedToDeleteBackupException(Throwable throwable) {
        super(throwable);
    }
}
