/*
 * Reports a 400 error when the replication policy assigned to the source org does not allow
 * outgoing protections to be configured.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "SourceOrgDisabledForProtections",
        defaultMessage = "The source organization at site '%s' has replication policy '%s' assigned which does not allow outgoing protections to be configured."
)
public class SourceOrgDisabledForProtectionsException extends GenericServerException {
    public final String site;
    public final String policyName;
    public final String policyId;

    public SourceOrgDisabledForProtectionsException(String site, String policyName, String policyId) {
        // Site and policy name fill the two '%s' placeholders in that order; policyId is passed as
        // a third argument and kept in its own field.
        super(site, policyName, policyId);
        this.site = site;
        this.policyName = policyName;
        this.policyId = policyId;
    }
}
