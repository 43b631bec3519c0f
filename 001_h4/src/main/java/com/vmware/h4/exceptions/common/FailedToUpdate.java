/*
 * Reports with HTTP 500 that an update failed. The underlying error message fills the placeholder
 * after "Original error" and is also kept as a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToUpdate",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to update. Original error: '%s'"
)
public class FailedToUpdate extends GenericServerException {
    public final String originalErrorMessage;

    public FailedToUpdate(String originalErrorMessage) {
        super(originalErrorMessage);
        this.originalErrorMessage = originalErrorMessage;
    }
}
