package com.vmware.h4.replicator.api.exceptions.vim;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * This exception is thrown when a virtual machine could not be powered off.
 */
@Fault(httpStatus = 500, errorCode = "FailedToPowerOffVirtualMachine", defaultMessage = "Could not power off virtual machine with id '%s'.")
public class FailedToPowerOffVirtualMachine extends GenericServerException {
    /**
     * Virtual machine id.
     */
    public final String vmId;

    /**
     * Exception constructor
     *
     * @param vmId Virtual machine id
     */
    public FailedToPowerOffVirtualMachine(String vmId) {
        // The id fills the single '%s' in the default message and is also kept as a public field.
        super(vmId);
        this.vmId = vmId;
    }
}
