/*
 * Fault with HTTP 500 for a validation that stopped before completing because of an unexpected
 * error. It takes no arguments.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "IncompleteValidationException",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Validation didn't fully complete due to unexpected error"
)
public class IncompleteValidationException extends GenericServerException {
}
