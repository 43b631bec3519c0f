package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception thrown when a replication is needed with more instances that
 * those that a destination replication policy allows.
 */
@Fault(
        httpStatus = 400,
        errorCode = "DestinationOrgMPITPolicyViolation",
        defaultMessage = "Replication with %s instances can not be configured because the "
                + "destination replication policy '%s' configured at site '%s' doesn't allow "
                + "more than %s instance(s)."
)
public class DestinationOrgMPITPolicyViolation extends GenericServerException {

    /**
     * Constructor with two integer parameters.
     *
     * @param wantedInstances max number of instance to keep.
     * @param maxPolicyInstances max number of instance amount allowed by the policy.
     */
    public DestinationOrgMPITPolicyViolation(
            int wantedInstances,
            String policyName,
            String site,
            int maxPolicyInstances,
            String policyId) {
        // Both counts go through Integer.toString and are parsed back in the other constructor, so
        // 3 and 2 arrive as "3" and "2" and end as 3 and 2 again.
        this(
            Integer.toString(wantedInstances),
            policyName,
            site,
            Integer.toString(maxPolicyInstances),
            policyId);
    }

    /**
     * Constructor.
     *
     * @param wantedInstances max number of instance to keep.
     * @param maxPolicyInstances max number of instance amount allowed by the policy.
     */
    public DestinationOrgMPITPolicyViolation(
            String wantedInstances,
            String policyName,
            String site,
            String maxPolicyInstances,
            String policyId) {
        // The order fills the four %s placeholders: wanted count, policy name, site, allowed
        // maximum. policyId is extra and does not appear in the message.
        super(new String[] {
                wantedInstances,
                policyName,
                site,
                maxPolicyInstances,
                policyId });
        // Both counts must be decimal ints, or Integer.parseInt throws NumberFormatException.
        this.wantedInstances = Integer.parseInt(wantedInstances);
        this.policyName = policyName;
        this.site = site;
        this.maxPolicyInstances = Integer.parseInt(maxPolicyInstances);
        this.policyId = policyId;
    }

    public final int wantedInstances;
    public final String policyName;
    public final String site;
    public final int maxPolicyInstances;
    public final String policyId;
}
