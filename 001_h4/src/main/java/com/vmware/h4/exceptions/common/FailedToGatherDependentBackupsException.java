/*
 * Fault with HTTP 500 for a failure to gather dependent backups, raised without arguments and with
 * a fixed message.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToGatherDependentBackups",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to gather dependent backups."
)
public class FailedToGatherDependentBackupsException extends GenericServerException {
}
