/*
 * Defines the HTTP 400 error for a policy name that is already taken, keeping the rejected name in
 * a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "ReplicationPolicyNameInUse", defaultMessage = "Policy name '%s' is already in use. Please choose another name.")
public class ReplicationPolicyNameInUse extends GenericServerException {

    public final String policyName;

    public ReplicationPolicyNameInUse(String policyName) {
        super(policyName);
        this.policyName = policyName;
    }
}
