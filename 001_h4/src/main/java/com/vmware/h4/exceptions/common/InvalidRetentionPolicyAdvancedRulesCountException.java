/*
 * Rejects a retention policy whose number of advanced rules is above the limit, declaring HTTP
 * status 400.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "InvalidRetentionPolicyAdvancedRulesCount",
    defaultMessage = "The number of rules configured as part of the retention policy exceeds the maximum allowed limit of %s rules."
)
public class InvalidRetentionPolicyAdvancedRulesCountException extends GenericServerException {
    public final String rulesLimit;

    /**
     * The limit is taken as a string and passed as-is to fill the message's single placeholder, so
     * "5" yields "limit of 5 rules".
     */
    public InvalidRetentionPolicyAdvancedRulesCountException(String rulesLimit) {
        super(rulesLimit);
        this.rulesLimit = rulesLimit;
    }
}
