/*
 * Defines the HTTP 400 error raised when a VM is sent to one vDC while its vApp already replicates
 * to another; every name and id is kept as a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "ReplicationDestinationVirtualDCMismatch",
        defaultMessage = "Virtual machine '%s (%s)' cannot be replicated to vDC '%s (%s)' - the machine is part of vApp '%s (%s)' " +
        "and it is already replicated to vDC '%s (%s)'.")
public class ReplicationDestinationVirtualDCMismatchException extends GenericServerException {
    public final String vmName;
    public final String vmId;
    public final String vmVdcName;
    public final String vmVdcId;
    public final String vappName;
    public final String vappId;
    public final String vappVdcName;
    public final String vappVdcId;
    /**
     * Takes four name and id pairs: the VM, the vDC requested for it, its vApp, and the vDC that
     * the vApp already uses.
     */
    public ReplicationDestinationVirtualDCMismatchException(String vmName, String vmId, String vmVdcName, String vmVdcId,
                                                            String vappName, String vappId, String vappVdcName, String vappVdcId) {
        // All eight values are passed in the order of the message's eight placeholders, each name
        // before its id, so swapping two arguments garbles the text.
        super(vmName, vmId, vmVdcName, vmVdcId,
                vappName, vappId, vappVdcName, vappVdcId);
        this.vmName = vmName;
        this.vmId = vmId;
        this.vmVdcName = vmVdcName;
        this.vmVdcId = vmVdcId;
        this.vappName = vappName;
        this.vappId = vappId;
        this.vappVdcName = vappVdcName;
        this.vappVdcId = vappVdcId;
    }
}
