package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when deletion of a failover test VM failed.
 */
@Fault(httpStatus = 500, errorCode = "FailedToDeleteFailoverTestVm", defaultMessage = "Failed to delete failover test vm: %s")
public class FailedToDeleteFailoverTestVmException extends GenericServerException {

    /**
     * FailedToDeleteFailoverTestVmException constructor.
     * @param vmId - the id of the vm.
     */
    public FailedToDeleteFailoverTestVmException(String vmId) {
        // The vm id fills the single %s at the end of the message.
        super(new String[] {vmId});
        this.vmId = vmId;
    }

    public final String vmId;
}
