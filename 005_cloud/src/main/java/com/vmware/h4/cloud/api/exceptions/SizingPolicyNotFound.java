/*
 * Reports that a sizing policy ID was not found, mapped to HTTP 500 with code
 * SizingPolicyNotFound.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 500,
        errorCode = "SizingPolicyNotFound",
        defaultMessage = "Sizing policy with id '%s' was not found."
)
public class SizingPolicyNotFound extends GenericServerException {
    public final String policyId;

    public SizingPolicyNotFound(String policyId) {
        // The policy ID fills the single '%s' in the default message.
        super(policyId);
        this.policyId = policyId;
    }
}
