/*
 * Rejects a retention policy whose total instance count is over the allowed maximum, as an HTTP
 * 400 fault.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "InvalidRetentionPolicyMPITCount",
        defaultMessage = "The total number of instances configured as part of the retention policy " +
                         "exceeds the maximum allowed limit of %s instances.")
public class InvalidRetentionPolicyMPITCountException extends GenericServerException {

    public final String instancesLimit;

    /**
     * The limit arrives already formatted as a string and is the only message argument, also kept
     * in instancesLimit.
     */
    public InvalidRetentionPolicyMPITCountException(String instancesLimit) {
        super(new String[] { instancesLimit });
        this.instancesLimit = instancesLimit;
    }

}
