package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * This exception is thrown when virtual hardware customization on recovered vm fails in recover or test-recover
 */
@Fault(errorCode = "VirtualHardwareCustomization", httpStatus = 500, defaultMessage = "Failed to customize recovered vm '%s' hardware.")
public class VirtualHardwareCustomizationException extends GenericServerException {

    /**
     * Virtual machine id.
     */
    public final String vmId;
    /**
     * Exception constructor
     *
     * @param vmId Virtual machine id
     */
    public VirtualHardwareCustomizationException(final String vmId) {
        // The id is passed as the only argument for the single '%s' in the default message, so the
        // message names this vm.
        super(vmId);
        this.vmId = vmId;
    }

    /**
     * Exception constructor
     *
     * @param vmId  Virtual machine id
     * @param cause cause
     */
    public VirtualHardwareCustomizationException(final String vmId, final Throwable cause) {
        // The cause goes first and the id second; the id still fills the '%s' in the default
        // message, and the cause stays attached to the exception.
        super(cause, vmId);
        this.vmId = vmId;
    }
}
