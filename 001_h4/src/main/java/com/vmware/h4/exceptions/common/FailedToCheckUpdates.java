/*
 * Reports with HTTP 500 that checking for updates failed. It keeps the underlying error message as
 * a public field and also hands it to the superclass constructor.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToCheckUpdates",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to check for updates."
)
public class FailedToCheckUpdates extends GenericServerException {
    public final String originalErrorMessage;

    public FailedToCheckUpdates(String originalErrorMessage) {
        super(originalErrorMessage);
        this.originalErrorMessage = originalErrorMessage;
    }
}
