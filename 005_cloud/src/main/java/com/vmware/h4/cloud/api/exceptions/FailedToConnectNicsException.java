package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when connecting NICs to a vm fails.
 */
@Fault(
        httpStatus = 400,
        errorCode = "FailedToConnectNics",
        defaultMessage = "Failed to connect NICs for vm: %s")
public class FailedToConnectNicsException extends GenericServerException {

    /**
     * FailedToConnectNicsException constructor.
     * @param vmId - an id of the vm.
     */
    public FailedToConnectNicsException(String vmId) {
        // The vm id fills the single %s after "vm: " in the message.
        super(new String[] {vmId});
        this.vmId = vmId;
    }

    public final String vmId;
}
