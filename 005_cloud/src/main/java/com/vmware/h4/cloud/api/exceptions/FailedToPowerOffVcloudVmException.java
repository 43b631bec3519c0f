package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when a vm could not be powered off
 */
@Fault(httpStatus = 500, errorCode = "FailedToPowerOffVcloudVm", defaultMessage = "Failed to power off virtual machine: %s on site: %s")
public class FailedToPowerOffVcloudVmException extends GenericServerException {

    /**
     * FailedToPowerOffVcloudVmException constructor.
     * @param name - the name of the vm.
     * @param cloudId - the site.
     * @param vmId - the vm id.
     */
    public FailedToPowerOffVcloudVmException(String name, String cloudId, String vmId) {
        // Name and cloudId fill the two %s placeholders in that order; vmId is last with no
        // placeholder and is kept in the vmId field.
        super(new String[] {name, cloudId, vmId});
        this.vmName = name;
        this.site = cloudId;
        this.vmId = vmId;
    }

    public final String vmName;
    public final String site;
    public final String vmId;
}
