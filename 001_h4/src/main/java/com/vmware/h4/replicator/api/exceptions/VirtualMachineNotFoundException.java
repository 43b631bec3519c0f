package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception that is thrown when an inventory virtual machine is not found by id.
 */
@Fault(httpStatus = 404, errorCode = "VirtualMachineNotFound", defaultMessage = "Virtual machine with the given id '%s' was not found.")
public class VirtualMachineNotFoundException extends GenericServerException {

    /**
     * Virtual machine id.
     */
    public final String vmId;

    /**
     * Exception constructor.
     *
     * @param vmId Virtual machine id.
     */
    public VirtualMachineNotFoundException(final String vmId) {
        // The id fills the single '%s' in the default message and is also kept as a public field.
        super(vmId);
        this.vmId = vmId;
    }
}
