package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * FailedToRenameRtVmException class. Thrown when renaming of replication
 * tracking VM fails.
 */
@Fault(errorCode = "FailedToRenameRtVm",
        httpStatus = 500,
        defaultMessage = "Failed to rename replication tracking VM '%s'.")
public class FailedToRenameRtVmException extends GenericServerException {

    /**
     * FailedToRenameRtVmException constructor.
     * @param id - the id of the vm.
     */
    public FailedToRenameRtVmException(String id) {
        // The vm id fills the single %s and is stored as rtVmId.
        super(new String[] {id});
        this.rtVmId = id;
    }

    /**
     * FailedToRenameRtVmException constructor.
     * @param cause - the exception cause.
     * @param id - the id of the vm.
     */
    public FailedToRenameRtVmException(Throwable cause, String id) {
        // Keep this array in step with the constructor above; this one also passes the underlying
        // cause.
        super(cause, new String[] {id});
        this.rtVmId = id;
    }

    public final String rtVmId;
}
