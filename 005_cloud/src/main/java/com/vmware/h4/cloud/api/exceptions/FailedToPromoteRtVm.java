package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception that is thrown when promoting a replication tracking VM fails.
 */
@Fault(errorCode = "FailedToPromoteRtVm",
        httpStatus = 500,
        defaultMessage = "Failed to promote replication tracking VM '%s'.")
public class FailedToPromoteRtVm extends GenericServerException {

    /**
     * FailedToPromoteRtVm constructor.
     * @param rtVmId - the id of the RT VM.
     */
    public FailedToPromoteRtVm(String rtVmId) {
        // rtVmId fills the single %s in the message.
        super(new String[] {rtVmId});
        this.rtVmId = rtVmId;
    }

    /**
     * FailedToPromoteRtVm constructor.
     * @param cause - the exception cause.
     * @param rtVmId - the id of the RT VM.
     */
    public FailedToPromoteRtVm(Throwable cause, String rtVmId) {
        // This passes the same message argument as the constructor without a cause; only the cause
        // handed to the superclass differs.
        super(cause, new String[] {rtVmId});
        this.rtVmId = rtVmId;
    }

    public final String rtVmId;
}
