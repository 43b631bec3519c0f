/*
 * Reports with HTTP 500 that a child process exited with a bad code, which is kept as a string and
 * fills the single message placeholder.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        errorCode = "BadExitCode",
        defaultMessage = "A child process exited with code: %s."
)
public class BadExitCodeFault extends GenericServerException {
    public final String code;

    public BadExitCodeFault(String code) {
        super(code);
        this.code = code;
    }
}
