/*
 * Reports with HTTP 500 that a dependent support bundle could not be deleted. It can be built with
 * no cause or with a Throwable handed to the superclass. The fixed message has no placeholders.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToDeleteDependentSupportBundle",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to delete a dependent support bundle. Check the service logs for more details."
)
public class FailedToDeleteDependentSupportBundleException extends GenericServerException {
    public FailedToDeleteDependentSupportBundleException() {
    }

    public FailedToDeleteDependentSupportBundleException(Throwable throwable) {
        super(throwable);
    }
}
