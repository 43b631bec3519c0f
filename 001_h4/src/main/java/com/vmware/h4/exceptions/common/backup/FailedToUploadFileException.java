/*
 * Exception with status 500 for a local file that could not be uploaded; it can be created with no
 * arguments or with a cause that is passed to the superclass.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUploadFile",
        httpStatus = 500,
        defaultMessage = "Failed to upload file from local storage.")
public class FailedToUploadFileException extends GenericServerException {

    public FailedToUploadFileException() {
    }

    public FailedToUploadFileException(Throwable cause) {
        super(cause);
    }
}
