/*
 * Defines the HTTP 400 error for a pinned instance that would exceed a replication policy's limit;
 * an int constructor delegates to a string constructor, which parses the limit back into an int
 * field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when maximum pinned instances of destination organization policy will be exceeded
 * by newly created pinned instance.
 */
@Fault(httpStatus = 400, errorCode = "PinnedInstancesPolicyViolationException",
        defaultMessage = "Unable pin more instances, replication policy '%s'" +
                "doesn't allow more than %s pinned instance(s).")
public class PinnedInstancesPolicyViolationException extends GenericServerException {

    public final String policyName;
    public final int maxPolicyInstances;
    public final String policyId;

    public PinnedInstancesPolicyViolationException(String policyName, int maxPolicyInstances,
                                                   String policyId) {
        // Converts the limit to text and delegates, so 3 becomes "3" and is parsed back to 3 in
        // the other constructor.
        this(policyName, Integer.toString(maxPolicyInstances), policyId);
    }

    public PinnedInstancesPolicyViolationException(String policyName,
                                                   String maxPolicyInstances,
                                                   String policyId) {
        super(policyName, maxPolicyInstances, policyId);

        this.policyName = policyName;
        // Integer.parseInt throws NumberFormatException for text such as "three", so any caller of
        // the string constructor must pass a decimal integer.
        this.maxPolicyInstances = Integer.parseInt(maxPolicyInstances);
        this.policyId = policyId;
    }
}
