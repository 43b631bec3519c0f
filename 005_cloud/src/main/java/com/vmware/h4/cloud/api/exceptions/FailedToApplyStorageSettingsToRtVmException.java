package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * FailedToApplyStorageSettingsToRtVmException exception class.
 */
@Fault(
        httpStatus = 500,
        errorCode = "FailedToApplyStorageSettingsToRtVm",
        defaultMessage = "Unable to apply storage settings to replication tracking VM '%s'.")
public class FailedToApplyStorageSettingsToRtVmException extends GenericServerException {

    /**
     * FailedToApplyStorageSettingsToRtVmException constructor.
     * @param rtVmId - the RT VM id.
     */
    public FailedToApplyStorageSettingsToRtVmException(String rtVmId) {
        // rtVmId fills the single %s in the message.
        super(new String[] {rtVmId});
        this.rtVmId = rtVmId;
    }

    /**
     * FailedToApplyStorageSettingsToRtVmException constructor.
     * @param throwable - the cause of the exception.
     * @param rtVmId - the RT VM id.
     */
    public FailedToApplyStorageSettingsToRtVmException(Throwable throwable, String rtVmId) {
        // This passes the same message argument as the other constructor and differs only in the
        // cause given to the superclass, so keep both arrays in step.
        super(throwable, new String[] {rtVmId});
        this.rtVmId = rtVmId;
    }

    public final String rtVmId;
}
