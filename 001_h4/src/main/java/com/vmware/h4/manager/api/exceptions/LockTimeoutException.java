/*
 * Exception for a lock that could not be acquired in time, mapped to HTTP 500. The lock id fills
 * the message and is kept as a field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 500,
    errorCode = "LockTimeout",
    defaultMessage = "Lock acquisition timed out for object: '%s'"
)
public class LockTimeoutException extends GenericServerException {

    public final String lockId;

    public LockTimeoutException(String lockId) {
        super(lockId);
        this.lockId = lockId;
    }
}
