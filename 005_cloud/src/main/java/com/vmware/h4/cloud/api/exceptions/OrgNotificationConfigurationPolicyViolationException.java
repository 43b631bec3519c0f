package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when destination organization has a policy that does not allow notification configuration, but
 * the user tried to pair Notification configuration for that policy.
 */
@Fault(httpStatus = 400, errorCode = "OrgNotificationConfigurationPolicyViolation",
        defaultMessage = "The destination organization at site '%s' has replication policy '%s' assigned which does not allow notification " +
                "configuration.")
public class OrgNotificationConfigurationPolicyViolationException extends GenericServerException {

    /**
     * Only site and policyName match placeholders in the message. policyId is passed last and kept
     * on the exception.
     */
    public final String site;
    public final String policyName;
    public final String policyId;

    /**
     * Argument order must stay site, policyName, policyId to line up with the message
     * placeholders.
     */
    public OrgNotificationConfigurationPolicyViolationException(String site, String policyName, String policyId) {
        super(site, policyName, policyId);

        this.site = site;
        this.policyName = policyName;
        this.policyId = policyId;
    }
}
