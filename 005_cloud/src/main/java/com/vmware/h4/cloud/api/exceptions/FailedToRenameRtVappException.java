package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * FailedToRenameRtVappException class. Thrown when renaming of replication
 * tracking VApp fails.
 */
@Fault(errorCode = "FailedToRenameRtVapp",
        httpStatus = 500,
        defaultMessage = "Failed to rename replication tracking VApp '%s'.")
public class FailedToRenameRtVappException extends GenericServerException {

    /**
     * FailedToRenameRtVappException constructor.
     * @param id - the id of the vapp.
     */
    public FailedToRenameRtVappException(String id) {
        // The vApp id fills the single %s and is kept in rtVappId for callers.
        super(new String[] {id});
        this.rtVappId = id;
    }

    public final String rtVappId;
}
