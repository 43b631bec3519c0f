/*
 * Reports with HTTP 500 that a dependent backup could not be deleted. One constructor takes no
 * cause, and the other passes a Throwable to the superclass. The message has no placeholders.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToDeleteDependentBackup",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to delete a dependent backup. Check the service logs for more details."
)
public class FailedToDeleteDependentBackupException extends GenericServerException {
    public FailedToDeleteDependentBackupException() {
    }

    public FailedToDeleteDependentBackupException(Throwable throwable) {
        super(throwable);
    }
}
