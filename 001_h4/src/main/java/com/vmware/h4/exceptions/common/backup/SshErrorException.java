/*
 * Exception with status 500 for an unspecified SSH session error. It can be thrown with no
 * arguments or carry the underlying cause, which goes to the superclass.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "SshError",
        httpStatus = 500,
        defaultMessage = "An unspecified error occurred during the SSH session.")
public class SshErrorException extends GenericServerException {

    public SshErrorException() {
    }

    public SshErrorException(Throwable cause) {
        super(cause);
    }

}
