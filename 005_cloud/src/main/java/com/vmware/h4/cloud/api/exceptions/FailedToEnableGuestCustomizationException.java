package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception thrown when we fail to enable guest customization for a vm.
 */
@Fault(
        httpStatus = 400,
        errorCode = "FailedToEnableGuestCustomization",
        defaultMessage = "Failed to enable guest customization for vm: %s. "
            + "It is required to run for the NIC changes to take effect.")
public class FailedToEnableGuestCustomizationException extends GenericServerException {

    /**
     * FailedToEnableGuestCustomizationException constructor.
     * @param name - the name of the vm which we want to enable guest customization.
     * @param id - the id of the vm which we want to enable guest customization.
     */
    public FailedToEnableGuestCustomizationException(String name, String id) {
        // Only the VM name fills the single %s. The id is passed after it with no placeholder and
        // is kept in vmId, so callers can still identify the VM.
        super(new String[] {name, id});
        this.vmName = name;
        this.vmId = id;
    }

    public final String vmName;
    public final String vmId;
}
