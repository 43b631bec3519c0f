/*
 * Rejects a retention policy whose rules do not have increasing distance, as an HTTP 400 fault; it
 * takes no arguments because its message has no placeholders.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "InvalidRetentionPolicyAdvancedRulesDistance",
        defaultMessage = "The rules configured as part of the retention policy do not have " +
                         "increasing distance.")
public class InvalidRetentionPolicyAdvancedRulesDistanceException extends GenericServerException {
}
