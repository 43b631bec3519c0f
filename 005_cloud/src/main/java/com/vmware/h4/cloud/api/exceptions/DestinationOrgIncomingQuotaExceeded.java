package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when the destination org quota for incoming replications has been exceeded.
 */
@Fault(
        httpStatus = 400,
        errorCode = "DestinationOrgIncomingQuotaExceeded",
        defaultMessage = "The incoming replications quota (%s) of destination replication policy '%s' at "
                + "site '%s' has been exceeded. Reduce the number of replications or contact your cloud "
                + "provider to increase the quota.")
public class DestinationOrgIncomingQuotaExceeded extends GenericServerException {

    /**
     * DestinationOrgIncomingQuotaExceeded class constructor with one int parameter.
     * @param maxIncoming - the maximum number of incoming replications in destination org
     * @param policyName - the name of plicy
     * @param site - the name of site
     * @param policyId - the id of policy
     */
    public DestinationOrgIncomingQuotaExceeded(int maxIncoming, String policyName, final String site,
            String policyId) {
        // Converts the quota to text so both constructors feed the superclass the same string
        // arguments; the other constructor parses it back, so 25 becomes "25" and then 25 again.
        this(Integer.toString(maxIncoming), policyName, site, policyId);
    }

    /**
     * DestinationOrgIncomingQuotaExceeded class constructor.
     * @param maxIncoming - a string representing the maximum number of incoming replications in destination org
     * @param policyName - the name of plicy
     * @param site - the name of site
     * @param policyId - the id of policy
     */
    public DestinationOrgIncomingQuotaExceeded(String maxIncoming, String policyName, final String site,
            String policyId) {
        // The order matches the three %s placeholders: quota, policy name, site. policyId comes
        // last and has no placeholder of its own.
        super(new String[]{ maxIncoming, policyName, site, policyId});
        // Integer.parseInt throws NumberFormatException if the text is not a decimal int.
        this.maxIncoming = Integer.parseInt(maxIncoming);
        this.policyName = policyName;
        this.site = site;
        this.policyId = policyId;
    }

    public final int maxIncoming;
    public final String policyName;
    public final String site;
    public final String policyId;
}
