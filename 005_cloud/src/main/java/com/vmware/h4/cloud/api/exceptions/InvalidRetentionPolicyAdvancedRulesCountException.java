/*
 * Rejects a retention policy whose rule count is over the limit, as an HTTP 400 fault. The limit
 * is taken as a string and fills the single placeholder, so a limit of 5 yields "maximum allowed
 * limit of 5 rules".
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "InvalidRetentionPolicyAdvancedRulesCount",
        defaultMessage = "The number of rules configured as part of the retention policy exceeds " +
                         "the maximum allowed limit of %s rules.")
public class InvalidRetentionPolicyAdvancedRulesCountException extends GenericServerException {

    public final String rulesLimit;

    public InvalidRetentionPolicyAdvancedRulesCountException(String rulesLimit) {
        super(new String[] { rulesLimit });
        this.rulesLimit = rulesLimit;
    }
}
