/*
 * Defines a generic HTTP 500 error that wraps an unexpected NSX-V Manager failure.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Unexpected NSX-V Manager error.\n%s", httpStatus = 500, errorCode = "NsxvError")
public class NsxvError extends GenericServerException {
    /**
     * Holds the caller-supplied code, which is separate from the fixed NsxvError errorCode named
     * in the annotation.
     */
    public final String errorCode;
    public final String details;

    public NsxvError(String errorCode, String details) {
        super(errorCode, details);
        this.errorCode = errorCode;
        this.details = details;
    }
}
