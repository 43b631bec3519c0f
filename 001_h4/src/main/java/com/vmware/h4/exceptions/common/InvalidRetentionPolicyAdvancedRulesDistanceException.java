/*
 * Argument-free rejection, with HTTP status 400, of a retention policy whose rules are not ordered
 * by increasing distance; the message names no rule.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "InvalidRetentionPolicyAdvancedRulesDistance",
    defaultMessage = "The rules configured as part of the retention policy do not have increasing distance."
)
public class InvalidRetentionPolicyAdvancedRulesDistanceException extends GenericServerException {
}
