/*
 * Argument-less exception with status 500 reporting a timeout while waiting for the scheduled
 * backup job lock; no wait time is included.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "UnableToObtainScheduledBackupJobLock",
        httpStatus = 500,
        defaultMessage = "Timed out while waiting to acquire lock of scheduled backup job.")
public class UnableToObtainScheduledBackupJobLockException extends GenericServerException {
}
