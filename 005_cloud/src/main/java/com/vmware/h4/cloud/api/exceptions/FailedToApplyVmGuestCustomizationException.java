package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * FailedToApplyVmGuestCustomization exception class.
 */
@Fault(
        httpStatus = 500,
        errorCode = "FailedToApplyVmGuestCustomization",
        defaultMessage = "Unable to apply Guest Customization for recovery virtual machine '%s'.")
public class FailedToApplyVmGuestCustomizationException extends GenericServerException {
    /**
     * FailedToApplyVmGuestCustomizationException constructor.
     * @param name - the name of the vm.
     * @param id - the vm identificator.
     */
    public FailedToApplyVmGuestCustomizationException(String name, String id) {
        // Only the VM name fills the single %s; the id follows as an extra argument and is kept in
        // vmId for callers.
        super(new String[] {name, id});
        this.vmName = name;
        this.vmId = id;
    }

    public final String vmName;
    public final String vmId;
}
