package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when there is an error trying to update compute policies of VM.
 */
@Fault(httpStatus = 500,
       errorCode = "FailedToUpdateComputePolicies",
       defaultMessage = "Failed to update the compute policies of the recovered virtual machine.")
public class FailedToUpdateComputePolicies extends GenericServerException {

    /**
     * FailedToUpdateComputePolicies constructor.
     * @param id - the id of the VM.
     * @param pcyId - VM placement policy id.
     * @param szPcyId - VM sizing policy id.
     */
    public FailedToUpdateComputePolicies(String id, String pcyId, String szPcyId) {
        // The message has no %s placeholder, so these three ids never appear in its text. They are
        // still passed in and kept in the fields below.
        super(new String[] {id, pcyId, szPcyId});
        this.vmId = id;
        this.placementPolicyId = pcyId;
        this.sizingPolicyId = szPcyId;
    }

    public final String vmId;
    public final String placementPolicyId;
    public final String sizingPolicyId;
}
