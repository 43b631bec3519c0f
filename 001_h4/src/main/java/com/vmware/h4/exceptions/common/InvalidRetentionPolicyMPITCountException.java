/*
 * Rejects a retention policy whose total instance count across its rules is above the allowed
 * limit, declaring HTTP status 400.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "InvalidRetentionPolicyMPITCount",
    defaultMessage = "The total number of instances configured as part of the retention policy exceeds the maximum allowed limit of %s instances."
)
public class InvalidRetentionPolicyMPITCountException extends GenericServerException {

    public final String instancesLimit;

    /**
     * The limit is a string passed straight through, so "24" reads "limit of 24 instances".
     */
    public InvalidRetentionPolicyMPITCountException(String instancesLimit) {
        super(instancesLimit);
        this.instancesLimit = instancesLimit;
    }
}
