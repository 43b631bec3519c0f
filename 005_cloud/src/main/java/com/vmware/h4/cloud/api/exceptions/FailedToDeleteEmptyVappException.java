package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when an empty vApp cannot be deleted.
 */
@Fault(httpStatus = 500, errorCode = "FailedToDeleteEmptyVapp", defaultMessage = "Failed to delete empty vApp: %s")
public class FailedToDeleteEmptyVappException extends GenericServerException {

    /**
     * FailedToDeleteEmptyVappException exception constructor.
     * @param vappId - the id of the vapp.
     */
    public FailedToDeleteEmptyVappException(String vappId) {
        // The vApp id fills the single %s; the message has no other placeholder.
        super(new String[] { vappId });
        this.vappId = vappId;
    }

    public final String vappId;
}
