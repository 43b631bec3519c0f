/*
 * Reports with HTTP 500 that the update repository could not be retrieved. It keeps the underlying
 * error message as a public field and also passes it to the superclass constructor.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "FailedToRetrieveUpdateRepo",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Failed to retrieve update repo."
)
public class FailedToRetrieveUpdateRepo extends GenericServerException {
    public final String originalErrorMessage;

    public FailedToRetrieveUpdateRepo(String originalErrorMessage) {
        super(originalErrorMessage);
        this.originalErrorMessage = originalErrorMessage;
    }
}
