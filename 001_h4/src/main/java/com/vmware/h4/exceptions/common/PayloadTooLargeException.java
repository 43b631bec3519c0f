/*
 * Rejects a request body larger than the allowed size, declaring HTTP status 413.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 413,
    errorCode = "PayloadTooLarge",
    defaultMessage = "The request can not be processed because the request entity exceeds '%s' bytes."
)
public class PayloadTooLargeException extends GenericServerException {

    public final long maxBytes;

    /**
     * The limit is kept as a long, while its decimal text fills the message placeholder.
     */
    public PayloadTooLargeException(long maxBytes) {
        super(Long.toString(maxBytes));
        this.maxBytes = maxBytes;
    }

    /**
     * Parses the text first, so "1048576" becomes 1048576L; a null or non-numeric string throws
     * NumberFormatException before this exception is built.
     */
    public PayloadTooLargeException(String maxBytes) {
        this(Long.parseLong(maxBytes));
    }
}
