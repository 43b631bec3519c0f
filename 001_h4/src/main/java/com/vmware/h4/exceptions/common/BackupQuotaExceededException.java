/*
 * Reports with HTTP 400 that the backup quota was exceeded, holding the quota as text and the
 * current backup count as an int.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
        errorCode = "BackupQuotaExceeded",
        defaultMessage = "Backup quota exceeded. Number of allowed backups: %s, current backup count: %s."
)
public class BackupQuotaExceededException extends GenericServerException {
    public final String quota;
    public final int backupCount;

    public BackupQuotaExceededException(String quota, int backupCount) {
        this(quota, "" + backupCount);
    }

    public BackupQuotaExceededException(String quota, String backupCount) {
        super(quota, backupCount);
        this.quota = quota;
        // The count is parsed back from text, so the int constructor round-trips, for example 5 to
        // "5" to 5. A non-numeric string makes Integer.parseInt throw NumberFormatException.
        this.backupCount = Integer.parseInt(backupCount);
    }
}
