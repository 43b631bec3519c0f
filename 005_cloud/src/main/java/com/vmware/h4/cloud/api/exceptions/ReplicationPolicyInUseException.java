/*
 * Defines the HTTP 400 error for deleting a replication policy that organizations are still
 * assigned to; the policy id is kept in a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "ReplicationPolicyInUse", defaultMessage = "The policy can not be deleted because there are associated organisations with it. " +
        "Remove or unassign them and try again.")
public class ReplicationPolicyInUseException extends GenericServerException {

    public final String policyId;

    public ReplicationPolicyInUseException(String policyId) {
        super(policyId);
        this.policyId = policyId;
    }
}
