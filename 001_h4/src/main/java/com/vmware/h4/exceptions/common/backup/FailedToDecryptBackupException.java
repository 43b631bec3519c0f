/*
 * Argument-less exception with status 500 reporting that an uploaded backup archive could not be
 * decrypted; no cause is attached.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToDecryptBackup",
        httpStatus = 500,
        defaultMessage = "Failed to decrypt the uploaded backup archive.")
public class FailedToDecryptBackupException extends GenericServerException {
}
