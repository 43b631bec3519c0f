package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception class when a seed VM could not be deleted.
 */
@Fault(httpStatus = 500, errorCode = "FailedToDeleteSeedVm", defaultMessage = "Failed to delete seed vm: %s")
public class FailedToDeleteSeedVmException extends GenericServerException {

    /**
     * FailedToDeleteSeedVmException constructor.
     * @param vmId - the id of the seed vm.
     */
    public FailedToDeleteSeedVmException(String vmId) {
        // The seed vm id fills the single %s in the message.
        super(new String[] {vmId});
        this.vmId = vmId;
    }

    public final String vmId;
}
