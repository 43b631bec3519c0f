/*
 * Exception with status 500 naming the service that timed out; the service name is passed to the
 * superclass and kept in a public final field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        defaultMessage = "Sorry, we were unable to process the request. The following service timed out: %s.",
        httpStatus = 500,
        errorCode = "Timeout"
)
public class TimeoutException extends GenericServerException {
    public final String service;

    public TimeoutException(String service) {
        super(service);
        this.service = service;
    }
}
