package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when setting the recovered virtual machine's computer name fails.
 */
@Fault(
        httpStatus = 500,
        errorCode = "FailedToUpdateComputerName",
        defaultMessage = "Unable to set the recovered virtual machine's computer name to '%s'.")
public class FailedToUpdateComputerName extends GenericServerException {

    /**
     * FailedToUpdateComputerName constructor.
     * @param computerName - the name of the computer.
     * @param vmId - the id of the vm.
     * @param vappId - the id of the vapp.
     */
    public FailedToUpdateComputerName(String computerName, String vmId, String vappId) {
        // Only computerName fills the single %s; vmId and vappId follow with no placeholder, so
        // computerName must stay first.
        super(new String[] { computerName, vmId, vappId });
        this.computerName = computerName;
        this.vmId = vmId;
        this.vAppId = vappId;
    }

    public final String computerName;
    public final String vmId;
    public final String vAppId;
}
