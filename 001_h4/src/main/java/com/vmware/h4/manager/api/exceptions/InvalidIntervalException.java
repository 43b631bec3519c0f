/*
 * Exception for a time interval whose bounds are invalid, mapped to HTTP 400.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "InvalidInterval",
        defaultMessage = "The time interval from %s to %s is invalid."
)
public class InvalidIntervalException extends GenericServerException {

    public final String start;
    public final String end;

    public InvalidIntervalException(String start, String end) {
        // The start fills the first placeholder and the end fills the second; both arrive as
        // strings, not time values.
        super(start, end);
        this.start = start;
        this.end = end;
    }
}
