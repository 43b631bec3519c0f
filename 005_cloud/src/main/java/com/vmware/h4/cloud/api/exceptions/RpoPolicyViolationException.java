/*
 * Defines the HTTP 400 error for a requested RPO that is below a policy's minimum at a site; an
 * int constructor delegates to a string constructor, which parses both RPO values back into int
 * fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "RpoPolicyViolation",
        defaultMessage = "Replication with RPO of '%s minutes' can not be configured " +
                "because it violates the minimum RPO (%s) for policy '%s' configured at site '%s'.")
public class RpoPolicyViolationException extends GenericServerException {
    public final int wantedRpo;
    public final int policyMinRpo;
    public final String policyName;
    public final String site;
    public final String policyId;

    public RpoPolicyViolationException(int wantedRpo, int policyMinRpo, String policyName, String site, String policyId) {
        // Turns both numbers into text, so a wantedRpo of 5 and a policyMinRpo of 15 become "5"
        // and "15" and are then parsed back.
        this(Integer.toString(wantedRpo), Integer.toString(policyMinRpo), policyName, site, policyId);
    }

    public RpoPolicyViolationException(String wantedRpo, String policyMinRpo, String policyName, String site, String policyId) {
        super(wantedRpo, policyMinRpo, policyName, site, policyId);

        // Integer.parseInt throws NumberFormatException for non-numeric text, so the string
        // constructor needs whole-number RPO values.
        this.wantedRpo = Integer.parseInt(wantedRpo);
        this.policyMinRpo = Integer.parseInt(policyMinRpo);
        this.policyName = policyName;
        this.site = site;
        this.policyId = policyId;
    }

}
