/*
 * Reports with HTTP 500 that a backup could not be generated, either without a cause or wrapping
 * the Throwable behind it. The message has no placeholders, so neither form supplies arguments.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToGenerateBackup",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to generate a backup. Check the service logs for more details."
)
public class FailedToGenerateBackupException extends GenericServerException {
    public FailedToGenerateBackupException() {
    }

    public FailedToGenerateBackupException(Throwable throwable) {
        super(throwable);
    }
}
