/*
 * Exception with status 403 in the backup package. It can be built with no arguments, or it can
 * wrap a cause that is handed to the superclass.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "AccessDenied",
        httpStatus = 403,
        defaultMessage = "Access denied.")
public class AccessDeniedException extends GenericServerException {

    public AccessDeniedException() {
    }

    public AccessDeniedException(Throwable cause) {
        super(cause);
    }
}
