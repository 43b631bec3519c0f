package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception is thrown when trying to configure a replication from an org
 * to an on-prem site that is not paired with the org.
 */
@Fault(errorCode = "InvalidOnPremPairing", httpStatus = 400,
        defaultMessage = "Cannot configure a replication from the org '%s' to the on-prem site '%s' because the " +
                "on-prem site is not paired with the org.")
public class InvalidOnPremPairingException extends GenericServerException {

    public final String org;
    public final String site;

    /**
     * org must come before site: the first %s names the org, and the second names the on-prem site
     * it lacks a pairing with.
     */
    public InvalidOnPremPairingException(String org, String site) {
        super(new String[]{org, site});
        this.org = org;
        this.site = site;
    }
}
