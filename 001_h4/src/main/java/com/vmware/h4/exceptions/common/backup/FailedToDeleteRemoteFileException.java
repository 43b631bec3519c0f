/*
 * Exception with status 500 naming a remote path that could not be deleted. Both constructors
 * store the path in the same public field.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToDeleteRemoteFile",
        httpStatus = 500,
        defaultMessage = "Failed to delete file from remote storage '%s'.")
public class FailedToDeleteRemoteFileException extends GenericServerException {
    public final String path;

    public FailedToDeleteRemoteFileException(String path) {
        super(path);
        this.path = path;
    }

    /**
     * The cause comes first and the path second, and both are handed on to the superclass in that
     * order.
     */
    public FailedToDeleteRemoteFileException(Throwable cause, String path) {
        super(cause, path);
        this.path = path;
    }
}
