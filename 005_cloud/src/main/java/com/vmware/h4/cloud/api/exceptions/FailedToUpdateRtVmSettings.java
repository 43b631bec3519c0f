package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception is thrown when rt vm settings weren't able to update.
 * Failed to update the replication tracking mode.
 */
@Fault(errorCode = "FailedToUpdateRtVmSettings", httpStatus = 500,
        defaultMessage = "Failed to update the replication tracking mode to '%s' for VM '%s'.")
public class FailedToUpdateRtVmSettings extends GenericServerException {
    public final String mode;
    public final String rtVmId;

    /**
     * Order matters: mode fills the first %s and rtVmId the second, so swapping them would print
     * the VM id as the mode.
     */
    public FailedToUpdateRtVmSettings(String mode, String rtVmId) {
        super(new String[]{mode, rtVmId});
        this.mode = mode;
        this.rtVmId = rtVmId;
    }
}
