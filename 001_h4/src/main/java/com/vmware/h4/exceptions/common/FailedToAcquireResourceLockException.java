/*
 * Reports with HTTP 500 that a lock on a resource could not be acquired. The resource id fills the
 * single message placeholder and is kept as a public final field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToAcquireResourceLockException",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to acquire lock for resource ID '%s'."
)
public class FailedToAcquireResourceLockException extends GenericServerException {
    public final String resourceId;

    public FailedToAcquireResourceLockException(String resourceId) {
        super(resourceId);
        this.resourceId = resourceId;
    }
}
