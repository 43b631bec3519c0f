/*
 * Reports a 400 error when the source org's assigned replication policy does not allow outgoing
 * replications to be configured.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "SourceOrgDisabledForReplication",
        defaultMessage = "The source organization at site '%s' has replication policy '%s' assigned which does not allow outgoing replications to be configured."
)
public class SourceOrgDisabledForReplication extends GenericServerException {
    public final String site;
    public final String policyName;
    public final String policyId;

    public SourceOrgDisabledForReplication(String site, String policyName, String policyId) {
        // The site is the first '%s' and the policy name the second; policyId follows as a third
        // argument and is stored for callers.
        super(site, policyName, policyId);
        this.site = site;
        this.policyName = policyName;
        this.policyId = policyId;
    }

}
