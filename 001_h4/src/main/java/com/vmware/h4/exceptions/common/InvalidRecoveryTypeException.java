/*
 * Rejects an unrecognised recovery type with HTTP status 400.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "InvalidRecoveryTypeException",
    defaultMessage = "Provided recovery type is invalid: '%s'",
    httpStatus = 400
)
public class InvalidRecoveryTypeException extends GenericServerException {

    public final String recoveryType;

    /**
     * The raw type string is echoed into the message placeholder and kept unchanged in the public
     * field.
     */
    public InvalidRecoveryTypeException(String recoveryType) {
        super(recoveryType);
        this.recoveryType = recoveryType;
    }
}
