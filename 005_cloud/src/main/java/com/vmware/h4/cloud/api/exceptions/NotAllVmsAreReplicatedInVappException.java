/*
 * Defines the HTTP 400 error for a vApp replication in which some of the vApp's VMs are not
 * replicated.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "NotAllVmsAreReplicatedInVappException", httpStatus = 400,
defaultMessage = "Not all vms are replicated in this vapp replication '%s'.")
public class NotAllVmsAreReplicatedInVappException extends GenericServerException {

    /**
     * Identifies the vApp replication rather than a single VM, and is the only value handed to the
     * superclass.
     */
    public final String vappReplicationId;

    public NotAllVmsAreReplicatedInVappException(final String vappReplicationId) {
        super(vappReplicationId);
        this.vappReplicationId = vappReplicationId;
    }
}
